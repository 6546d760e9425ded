/*
 * Keeps the app's account, login, background and per-device flags in one private SharedPreferences
 * file, and formats and parses the two kinds of time text the app stores. Every accessor opens
 * that same file through prefs, and every write ends in commit, so the value is on disk before the
 * call returns. Two keys are built by joining texts: the check-pending flag is the prefix followed
 * by the account, and the firmware-update error is the device address followed by a suffix. The
 * same account or address text must therefore be passed to the setter and to the reader. Local
 * times use the device's time zone, while ISO times are formatted and parsed in UTC.
 */
package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's settings, kept in the "szeureka_bleinstall" preferences beside the install keys
 * (szeureka_version, szeureka_build, szeureka_firstguest ...), plus the time formats the app
 * stores. The account is the email (or the server user id after a Facebook login).
 */
public class AppPrefs {
    /**
     * The install keys live in this same file, so a new key here must not reuse one of their
     * names.
     */
    private static final String PREFS = "szeureka_bleinstall";
    private static final String KEY_EMAIL = "szeureka_email";
    private static final String KEY_PASSWORD = "szeureka_password";
    private static final String KEY_EMAIL_VERIFIED = "szeureka_email_verified";
    private static final String KEY_LOGGED_IN = "szeureka_logged_in";
    private static final String KEY_EMAIL_LOGIN = "szeureka_email_login";
    private static final String KEY_GUEST = "szeureka_guest_mode";
    private static final String KEY_AUTO_LOGIN_COUNT = "szeureka_auto_login_count";
    private static final String KEY_RUN_BACKGROUND = "szeureka_run_background";
    private static final String KEY_NOTIFICATION_FLAG = "szeureka_popup_cubepro";
    private static final String KEY_SYNC_DEVICES = "szeureka_sync_devices_list";
    private static final String KEY_BATCH_UPLOADED = "szeureka_batch_uploaded";
    /** Followed by the account: set when an account is created, cleared once it has signed in. */
    private static final String KEY_CHECK_PENDING = "szeureka_check_pending";
    /** Preceded by the device address. */
    private static final String KEY_DFU_ERROR = "dfuerror";

    /** Local time of a lost event, as shown and as read back by parseTime. */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** UTC time sent to the server and kept in position dates. */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * When no account has been saved, this returns "" rather than null, and hasNoAccount depends
     * on that.
     */
    public static String getEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }

    /**
     * Both a missing key and a stored empty text count as no account.
     */
    public static boolean hasNoAccount(Context context) {
        return "".equals(getEmail(context));
    }

    public static void setPassword(Context context, String password) {
        prefs(context).edit().putString(KEY_PASSWORD, password).commit();
    }

    /**
     * Both values go into one editor and one commit, so a reader sees either both old values or
     * both new ones.
     */
    public static void saveCredentials(Context context, String email, String password) {
        prefs(context).edit().putString(KEY_EMAIL, email).putString(KEY_PASSWORD, password).commit();
    }

    /**
     * Only the email key is removed; the password stays stored, and hasNoAccount becomes true.
     */
    public static void removeEmail(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).commit();
    }

    /**
     * Records a newly created account; its email still has to be verified, so a check is pending
     * for it until setCheckPending clears it.
     */
    public static void setCreateEmail(Context context, String email, boolean created) {
        // The pending key is the prefix followed directly by the email, with no separator, so
        // isCheckPending and setCheckPending must be given exactly the same email text.
        prefs(context).edit().putString(KEY_EMAIL, email).putBoolean(KEY_CHECK_PENDING + email, created).commit();
    }

    public static void setEmailVerified(Context context, boolean verified) {
        prefs(context).edit().putBoolean(KEY_EMAIL_VERIFIED, verified).commit();
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        prefs(context).edit().putBoolean(KEY_LOGGED_IN, loggedIn).commit();
    }

    public static boolean isEmailLogin(Context context) {
        return prefs(context).getBoolean(KEY_EMAIL_LOGIN, false);
    }

    public static void setEmailLogin(Context context, boolean emailLogin) {
        prefs(context).edit().putBoolean(KEY_EMAIL_LOGIN, emailLogin).commit();
    }

    public static boolean isGuestMode(Context context) {
        return prefs(context).getBoolean(KEY_GUEST, false);
    }

    public static void setGuestMode(Context context, boolean guest) {
        prefs(context).edit().putBoolean(KEY_GUEST, guest).commit();
    }

    /**
     * Reads 0 until a count has been stored.
     */
    public static int getAutoLoginCount(Context context) {
        return prefs(context).getInt(KEY_AUTO_LOGIN_COUNT, 0);
    }

    public static void setAutoLoginCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_AUTO_LOGIN_COUNT, count).commit();
    }

    public static boolean isRunInBackground(Context context) {
        return prefs(context).getBoolean(KEY_RUN_BACKGROUND, false);
    }

    public static void setRunInBackground(Context context, boolean run) {
        prefs(context).edit().putBoolean(KEY_RUN_BACKGROUND, run).commit();
    }

    /**
     * Marks the last firmware update of a device as failed until an update is done or the device
     * is removed; getDfuError then reads "failed", otherwise "".
     */
    public static void setDfuFailed(Context context, String address) {
        // The key is the address followed directly by "dfuerror", and the stored value is the
        // literal text "failed".
        prefs(context).edit().putString(address + KEY_DFU_ERROR, "failed").commit();
    }

    public static void setDfuDone(Context context, String address) {
        prefs(context).edit().remove(address + KEY_DFU_ERROR).commit();
    }

    /**
     * Callers compare the result with "failed"; a device that never failed, or was cleared by
     * setDfuDone, gives "".
     */
    public static String getDfuError(Context context, String address) {
        return prefs(context).getString(address + KEY_DFU_ERROR, "");
    }

    /**
     * The firmware-update flag is the only per-address key in this file, so removing a device
     * clears just that flag.
     */
    public static void removeDevice(Context context, String address) {
        setDfuDone(context, address);
    }

    public static void setNotificationFlag(Context context, String value) {
        prefs(context).edit().putString(KEY_NOTIFICATION_FLAG, value).commit();
    }

    public static void setSyncDevicesList(Context context, boolean sync) {
        prefs(context).edit().putBoolean(KEY_SYNC_DEVICES, sync).commit();
    }

    /**
     * Gives false for any account that was never marked, and for one whose flag was set back to
     * false.
     */
    public static boolean isCheckPending(Context context, String account) {
        return prefs(context).getBoolean(KEY_CHECK_PENDING + account, false);
    }

    public static void setCheckPending(Context context, String account, boolean pending) {
        prefs(context).edit().putBoolean(KEY_CHECK_PENDING + account, pending).commit();
    }

    public static boolean isBatchUploaded(Context context) {
        return prefs(context).getBoolean(KEY_BATCH_UPLOADED, false);
    }

    public static void setBatchUploaded(Context context, boolean uploaded) {
        prefs(context).edit().putBoolean(KEY_BATCH_UPLOADED, uploaded).commit();
    }

    public static long currentSeconds() {
        // Integer division drops the milliseconds, so 1,999 ms gives 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds since local midnight, 0 to 86399.
     */
    public static int getSecondsOfDay() {
        // Uses the default time zone; for example, 14:05:09 gives 14*3600 + 5*60 + 9 = 50709.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    public static String currentTimeString() {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.US keeps ASCII digits whatever the device language is.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Milliseconds of a currentTimeString text; 0 when the text is not in that form.
     */
    public static long parseTime(String time) {
        try {
            // The text is read in the device's current zone, so a time saved before a zone change
            // now maps to a different instant.
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String currentIsoTimestamp() {
        return isoFormat().format(new Date());
    }

    /**
     * Minutes since the epoch of a currentIsoTimestamp text; 0 when the text is not in that form.
     */
    public static Long isoToEpochMinutes(String iso) {
        // Integer division truncates, so 90,000 ms gives 1 minute; an unparsable text gives 0 /
        // 60000 = 0.
        return isoToEpochMillis(iso) / 60000;
    }

    public static long isoToEpochMillis(String iso) {
        try {
            return isoFormat().parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static SimpleDateFormat isoFormat() {
        // The 'Z' in the pattern is a quoted literal, not a zone field, so it is the UTC zone set
        // here that makes both formatting and parsing use UTC.
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
