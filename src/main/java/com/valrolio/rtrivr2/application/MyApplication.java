/*
 * Application entry point. In onCreate it stores the app context and Bluetooth adapter in statics,
 * initializes networking, the Facebook SDK and three local databases, and indexes the firmware
 * images bundled under the dialog_img assets folder. It then starts the BLE profile service and a
 * periodic handler heartbeat. Static getters map a device's advertised name to the firmware file
 * name and version found by that scan. Reconnect requests are debounced through reconnectHandler:
 * scheduleReconnect replaces any pending request, and a local broadcast goes out 40 s later.
 */
package com.valrolio.rtrivr2.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.BleDeviceParser;
import com.valrolio.rtrivr2.network.ServiceHolder;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.xdandroid.hellodaemon.DaemonEnv;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 程序入口类
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Public mutable flags; of the three, only serviceInForeground is read here, by
     * startBleService.
     */
    public static boolean scanning;
    public static boolean serviceInForeground;
    public static boolean logEnabled;
    /**
     * Asset folder that scanFirmwareImages lists.
     */
    public static String dialogImageDir = "dialog_img";
    private static Context appContext;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Per firmware family, the file name and parsed version of the last matching image
     * scanFirmwareImages saw; a version of -1 means none was found.
     */
    private static String dia001File;
    private static int dia001Version = -1;
    private static String dia002File;
    private static int dia002Version = -1;
    private static String dia003File;
    private static int dia003Version = -1;
    private static String file585;
    private static int version585 = -1;
    private static String bgaFile;
    private static int bgaVersion = -1;
    /**
     * Period of the message-20 heartbeat in ms (14 s).
     */
    private static int heartbeatDelay = 14000;
    /**
     * Delay in ms (40 s) before a scheduled reconnect broadcast.
     */
    private static int reconnectDelay = 40000;

    public static void setDia001Version(int version) {
        dia001Version = version;
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the instance set in onCreate. Called before that, it builds a MyApplication with no
     * base context, which stays cached until onCreate overwrites it.
     */
    public static MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }

        return instance;
    }

    /**
     * Returns the default locale's language when it is ja, fr, de, es, it or pt, and en for
     * anything else; for example, zh gives en.
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ja")) {
            return "ja";
        } else if (language.equals("fr")) {
            return "fr";
        } else if (language.equals("de")) {
            return "de";
        } else if (language.equals("es")) {
            return "es";
        } else if (language.equals("it")) {
            return "it";
        } else {
            return language.equals("pt") ? "pt" : "en";
        }
    }

    /**
     * Hex-encodes the MD5 digest of input's bytes in the platform default charset. Each byte is
     * masked with 255 to make it unsigned and padded to two digits, so 0x0A becomes 0a and the
     * 16-byte digest gives 32 characters.
     */
    private static String md5(String input) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes());
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < digest.length; ++i) {
            String hex = Integer.toHexString(digest[i] & 255);
            if (hex.length() < 2) {
                builder.append(0);
            }

            builder.append(hex);
        }

        return builder.toString();
    }

    public static String getBluetoothName() {
        // Uses BluetoothAdapter.getDefaultAdapter() rather than the adapter cached in onCreate.
        return BluetoothAdapter.getDefaultAdapter().getName();
    }

    public static String getPhoneId() {
        // Joins ANDROID_ID and Build.SERIAL, then hashes the result; if MD5 is unavailable, the
        // unhashed string is returned. It reads appContext, so it needs onCreate to have run.
        String phoneId = Settings.Secure.getString(appContext.getContentResolver(), "android_id") + Build.SERIAL;

        try {
            phoneId = md5(phoneId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return phoneId;
    }

    public static boolean isBluetoothEnabled() {
        // False both when the device has no adapter (null) and when Bluetooth is off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static void setDia003Version(int version) {
        dia003Version = version;
    }

    private void setDia002File(String file) {
        dia002File = file;
    }

    private void setDia002Version(int version) {
        dia002Version = version;
    }

    public static void setDia001File(String file) {
        dia001File = file;
    }

    public static void setDia003File(String file) {
        dia003File = file;
    }

    public static void set585File(String file) {
        file585 = file;
    }

    public static void set585Version(int version) {
        version585 = version;
    }

    public static void setBgaFile(String file) {
        bgaFile = file;
    }

    public static void setBgaVersion(int version) {
        bgaVersion = version;
    }

    /**
     * Dia_001 and Dialog Semi read the version of the CUBE1 image, Dia_002 CUBE2, Dia_003 shadow,
     * 585 rtrivr2 585cube, and Da580 bga bgacube. Any other name, null included, gives -1.
     */
    public static int getVersionByDialog(String deviceName) {
        if (!"Dia_001".equals(deviceName) && !"Dialog Semi".equals(deviceName)) {
            if ("Dia_002".equals(deviceName)) {
                return dia002Version;
            } else if ("Dia_003".equals(deviceName)) {
                return dia003Version;
            } else if ("585 rtrivr2".equals(deviceName)) {
                return version585;
            } else {
                return "Da580 bga".equals(deviceName) ? bgaVersion : -1;
            }
        } else {
            return dia001Version;
        }
    }

    /**
     * Uses the same name mapping as getVersionByDialog but returns the asset file name, or null
     * for an unknown name or a family with no image.
     */
    public static String getFileByDialog(String deviceName) {
        if (!"Dia_001".equals(deviceName) && !"Dialog Semi".equals(deviceName)) {
            if ("Dia_002".equals(deviceName)) {
                return dia002File;
            } else if ("Dia_003".equals(deviceName)) {
                return dia003File;
            } else if ("585 rtrivr2".equals(deviceName)) {
                return file585;
            } else {
                return "Da580 bga".equals(deviceName) ? bgaFile : null;
            }
        } else {
            return dia001File;
        }
    }

    /**
     * For each asset name that contains a family key (case-insensitive) and ".img"
     * (case-sensitive), the three characters before the first ".img" become the version text,
     * parsed by BleDeviceParser.parseDigits. For example, "CUBE1_v012.img" gives "012". A name
     * whose ".img" starts before index 3 is skipped, and a later match in listing order overwrites
     * an earlier one.
     */
    private void scanFirmwareImages() {
        AssetManager assetManager = this.getAssets();
        String[] files = null;

        try {
            files = assetManager.list(dialogImageDir);
        } catch (IOException e) {
        }

        // Only the CUBE1 and CUBE2 versions are reset here; the other three keep their values
        // until a matching file replaces them.
        dia001Version = -1;
        dia002Version = -1;

        for (int i = 0; i < files.length; ++i) {
            int extIndex;
            String versionText;
            int version;
            if (files[i].toLowerCase().contains(("CUBE1").toLowerCase()) && files[i].contains(".img")) {
                extIndex = files[i].indexOf(".img");
                if (extIndex >= 3) {
                    versionText = files[i].substring(extIndex - 3, extIndex);
                    version = BleDeviceParser.parseDigits(versionText);
                    setDia001Version(version);
                    setDia001File(files[i]);
                    String fileInfo = "CUBE1 DUF: " + files[i];
                    String versionInfo = "CUBE1 DUF version: " + versionText;
                }
            }

            if (files[i].toLowerCase().contains(("CUBE2").toLowerCase()) && files[i].contains(".img")) {
                extIndex = files[i].indexOf(".img");
                if (extIndex >= 3) {
                    versionText = files[i].substring(extIndex - 3, extIndex);
                    version = BleDeviceParser.parseDigits(versionText);
                    setDia002Version(version);
                    setDia002File(files[i]);
                    String fileInfo = "CUBE2 DUF: " + files[i];
                    String versionInfo = "CUBE2 DUF version: " + versionText;
                }
            }

            if (files[i].toLowerCase().contains(("shadow").toLowerCase()) && files[i].contains(".img")) {
                extIndex = files[i].indexOf(".img");
                if (extIndex >= 3) {
                    versionText = files[i].substring(extIndex - 3, extIndex);
                    version = BleDeviceParser.parseDigits(versionText);
                    setDia003Version(version);
                    setDia003File(files[i]);
                    String fileInfo = "CUBE3 DUF: " + files[i];
                    String versionInfo = "CUBE3 DUF version: " + versionText;
                }
            }

            if (files[i].toLowerCase().contains(("585cube").toLowerCase()) && files[i].contains(".img")) {
                extIndex = files[i].indexOf(".img");
                if (extIndex >= 3) {
                    versionText = files[i].substring(extIndex - 3, extIndex);
                    version = BleDeviceParser.parseDigits(versionText);
                    set585Version(version);
                    set585File(files[i]);
                    String fileInfo = "585CUBE DUF: " + files[i];
                    String versionInfo = "585CUBE DUF version: " + versionText;
                }
            }

            if (files[i].toLowerCase().contains(("bgacube").toLowerCase()) && files[i].contains(".img")) {
                extIndex = files[i].indexOf(".img");
                if (extIndex >= 3) {
                    versionText = files[i].substring(extIndex - 3, extIndex);
                    version = BleDeviceParser.parseDigits(versionText);
                    setBgaVersion(version);
                    setBgaFile(files[i]);
                    String fileInfo = "BGA_CUBE DUF: " + files[i];
                    String versionInfo = "BGA_CUBE DUF version: " + versionText;
                }
            }
        }
    }

    public static String getDeviceModel() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // If either field is null, the result is an empty string rather than a partial name.
        return brand != null && model != null ? brand + " " + model : "";
    }

    /**
     * Registers the service with DaemonEnv using 360000 ms (6 min), then starts it. On API 26 and
     * above it starts as a foreground service only when the background preference is on and the
     * service is not in the foreground. Any exception from starting is discarded, so onCreate carries
     * on.
     */
    private void startBleService() {
        DaemonEnv.initialize(appContext, BleProfileService.class, 360000);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (AppPrefs.isRunInBackground(appContext)) {
                    if (!serviceInForeground) {
                        startForegroundService(new Intent(appContext, BleProfileService.class));
                    }
                } else {
                    startService(new Intent(appContext, BleProfileService.class));
                }
            } else {
                startService(new Intent(appContext, BleProfileService.class));
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files are loaded before onCreate or any
        // class in them is used.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the singleton getInstance returns before anything else in onCreate.
        instance = this;
        // Set first, because getPhoneId, isBluetoothEnabled and startBleService all read these
        // statics.
        appContext = getApplicationContext();
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which isBluetoothEnabled checks
        // for.
        bluetoothAdapter = bluetoothManager.getAdapter();

        String createInfo = "Application Oncreate: " + this.getBaseContext();
        ServiceHolder.getInstance().init(this.getApplicationContext());
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        ConnectedRecordDao.initialize(this.getApplicationContext());
        DeviceSettingsDatabase.initialize(this.getApplicationContext());
        LostRecordDatabase.initialize(this.getApplicationContext());
        // Runs synchronously during startup, filling the firmware statics before the service is
        // started.
        this.scanFirmwareImages();
        startBleService();
        // Starts the heartbeat: message 20 re-posts itself every 14 s for the life of the process
        // and does nothing else.
        reconnectHandler.sendEmptyMessageDelayed(20, heartbeatDelay);
    }

    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, here the
     * main thread that creates the application.
     */
    public Handler reconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    sendReconnectBroadcast("com.valrolio.rtrivr2.RECONNECT");
                    break;
                case 20:
                    reconnectHandler.sendEmptyMessageDelayed(20, heartbeatDelay);
                    break;
            }
        }
    };

    /**
     * Removing any pending message 1 first restarts the countdown: calls at 0 s and 10 s produce a
     * single broadcast at 50 s.
     */
    public void scheduleReconnect() {
        reconnectHandler.removeMessages(1);
        reconnectHandler.sendEmptyMessageDelayed(1, reconnectDelay);
    }

    /**
     * Drops a pending reconnect without touching the heartbeat message 20.
     */
    public void cancelReconnect() {
        reconnectHandler.removeMessages(1);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    private void sendReconnectBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
