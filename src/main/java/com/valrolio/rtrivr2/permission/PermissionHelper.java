package com.valrolio.rtrivr2.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests runtime permissions. On devices below API 23
 * the result is reported to the callback right away.
 */
public class PermissionHelper {

    /**
     * Called with the request code once every permission of that request is granted.
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode);
    }

    /**
     * Request codes; the activities' onRequestPermissionsResult hands them to handleRequestResult.
     */
    public static final int STORAGE_PERMISSION = 97;
    public static final int LOCATION_PERMISSION = 98;
    public static final int CAMERA_PERMISSION = 99;
    public static final int ALL_PERMISSIONS = 100;
    public static final int BASIC_PERMISSIONS = 101;

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /** Location for the map and the lost-place records. */
    private static final String[] BASIC = LOCATION;
    /** Also storage, for a ringtone kept on external storage. */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Permissions _not_ available in some API levels.
     */
    private static final SimpleArrayMap<String, Integer> permissionMinSdk = new SimpleArrayMap<>(6);

    /**
     * Only the callback from the latest request is kept; a new request replaces it.
     */
    private static PermissionCallback callback;

    static {
        // Permissions listed here count as granted below the given SDK level. Unlisted permissions
        // are always checked.
        permissionMinSdk.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);
        permissionMinSdk.put("android.permission.READ_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        permissionMinSdk.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        permissionMinSdk.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        permissionMinSdk.put("com.android.voicemail.permission.ADD_VOICEMAIL", Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * True when every applicable permission is granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (isRequiredForSdk(permission) && !hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRequiredForSdk(String permission) {
        Integer requiredMinSdk = permissionMinSdk.get(permission);
        if (requiredMinSdk == null) {
            return true;
        }
        return Build.VERSION.SDK_INT >= requiredMinSdk;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(Context context) {
        return hasPermissions(context, ALL);
    }

    public static boolean hasBasicPermissions(Context context) {
        return hasPermissions(context, BASIC);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermissions(context, CAMERA);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermissions(context, STORAGE);
    }

    /**
     * Fine or coarse location is enough, as for the map's own location layer.
     */
    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestAllPermissions(Activity activity, int requestCode, PermissionCallback permissionCallback) {
        requestPermissions(activity, ALL, requestCode, permissionCallback);
    }

    public static void requestBasicPermissions(Activity activity, int requestCode, PermissionCallback permissionCallback) {
        requestPermissions(activity, BASIC, requestCode, permissionCallback);
    }

    public static void requestCameraPermission(Activity activity, int requestCode, PermissionCallback permissionCallback) {
        requestPermissions(activity, CAMERA, requestCode, permissionCallback);
    }

    public static void requestStoragePermission(Activity activity, int requestCode, PermissionCallback permissionCallback) {
        requestPermissions(activity, STORAGE, requestCode, permissionCallback);
    }

    public static void requestLocationPermission(Activity activity, int requestCode, PermissionCallback permissionCallback) {
        requestPermissions(activity, LOCATION, requestCode, permissionCallback);
    }

    /**
     * For the activity's onRequestPermissionsResult: the callback runs when every permission asked
     * for was granted; a denial or a cancelled request (no results) reports nothing.
     */
    public static void handleRequestResult(Activity activity, int requestCode, String[] permissions, int[] grantResults,
                                           PermissionCallback permissionCallback) {
        if (grantResults.length == 0 || permissionCallback == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionCallback.onPermissionResult(requestCode);
    }

    /**
     * Helper to manage various permission requesting together.
     *
     * Uses an asynchronous callback to return permission checking results.
     *
     * @param activity the enclosing activity
     * @param permissions list of permissions to request
     * @param requestCode code the result comes back under
     * @param permissionCallback callback to return results
     */
    private static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback permissionCallback) {
        callback = permissionCallback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /**
             * Runtime requests are not available in lower SDK versions, so the result is reported directly
             */
            if (callback != null) {
                if (hasPermissions(activity, permissions)) {
                    callback.onPermissionResult(requestCode);
                }
            }
        } else {
            // The callback runs here only when every permission is already granted.
            if (hasPermissions(activity, permissions)) {
                if (callback != null) {
                    callback.onPermissionResult(requestCode);
                }
            } else {

                // No callback runs on this path. The system reports the outcome to the activity's
                // onRequestPermissionsResult with the request code.
                activity.requestPermissions(permissions, requestCode);
            }
        }
    }
}
