package com.valrolio.rtrivr2.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks and requests runtime permissions. On devices below API 23
 * the result is reported to the callback right away.
 */
public class PermissionHelper {

    /**
     * Permissions _not_ available in some API levels.
     */
    private static final a.b.g<String, Integer> permissionMinSdk = new a.b.g<>(6);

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
            if (isRequiredForSdk(permission) && !isGranted(context, permission)) {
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

    private static boolean isGranted(Context context, String permission) {
        return androidx.core.content.b_2.a(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Helper to manage various permission requesting together.
     *
     * Uses an asynchronous callback to return permission checking results.
     *
     * @param activity the enclosing activity
     * @param permissions list of permissions to request
     * @param permissionCallback callback to return results
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback permissionCallback) {
        callback = permissionCallback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /**
             * Runtime requests are not available in lower SDK versions, so the result is reported directly
             */
            if (callback != null) {
                if (hasPermissions(activity, permissions)) {
                    callback.onGranted(activity);
                } else {
                    callback.onDenied(activity);
                }
            }
        } else {
            // The callback runs here only when every permission is already granted.
            if (hasPermissions(activity, permissions)) {
                if (callback != null) {
                    callback.onGranted(activity);
                }
            } else {

                // No callback runs on this path. The system reports the outcome to the activity's
                // onRequestPermissionsResult with request code 1.
                activity.requestPermissions(permissions, 1);
            }
        }
    }
}
