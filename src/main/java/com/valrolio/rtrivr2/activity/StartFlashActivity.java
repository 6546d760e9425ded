/*
 * A startup screen that sets no layout of its own. It records the installed version name and code
 * in the "szeureka_bleinstall" preferences and runs a database query between opening and closing
 * the connection. It then marks the first-guest flag, posts a request for the guest device list on
 * EventBus and switches guest mode on. Finally it starts the map screen with the first-start extra
 * and finishes itself.
 */
package com.valrolio.rtrivr2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;

import org.greenrobot.eventbus.EventBus;

public class StartFlashActivity extends BaseActivity {
    /**
     * Gives 0 when the package manager cannot find this app's own package.
     */
    private int getVersionCode(Context context) {
        String pkgName = context.getPackageName();
        int versionCode = 0x0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionCode;
    }

    /**
     * Gives "" when the package is not found.
     */
    private String getVersionName(Context context) {
        String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is added; nothing is added here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_Translucent);
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initialize() {
        String versionName;
        int versionCode;
        SharedPreferences installPrefs = getSharedPreferences("szeureka_bleinstall", Activity.MODE_PRIVATE);
        installPrefs.getString("szeureka_version", "0.0.0");
        installPrefs.getInt("szeureka_build", 0);
        SharedPreferences.Editor versionEditor = installPrefs.edit();
        versionName = getVersionName(this);
        versionCode = getVersionCode(this);
        versionEditor.putString("szeureka_version", versionName);
        versionEditor.putInt("szeureka_build", versionCode);
        // commit writes synchronously, so the version values are stored before the map screen
        // starts.
        versionEditor.commit();

        // The query runs inside an open/close pair, so the database is not left open after
        // startup.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().hasDialogDevice();
        ConnectedRecordDao.getInstance().closeDatabase();

        this.getSharedPreferences("szeureka_bleinstall",
                Activity.MODE_PRIVATE).getBoolean("szeureka_firstguest",
                false);
        // This editor belongs to the same "szeureka_bleinstall" file that was read just before.
        SharedPreferences.Editor editor = installPrefs.edit();
        editor.putBoolean("szeureka_firstguest", true);
        editor.commit();
        // The command field carries the request text. The event is posted before guest mode is
        // switched on.
        BleDevice request = new BleDevice("");
        request.setCommand("request get old devices list guest");
        EventBus.getDefault().post(request);
        // Guest mode is turned on before the map screen is launched, so that screen starts in
        // guest mode.
        AppPrefs.setGuestMode(this, true);
        Intent mapIntent = new Intent(this, GoogleMapActivity.class);
        mapIntent.putExtra("szeureka_blefirst_start", true);
        startActivity(mapIntent);
        // Finishing keeps this splash off the back stack.
        finish();
    }


}
