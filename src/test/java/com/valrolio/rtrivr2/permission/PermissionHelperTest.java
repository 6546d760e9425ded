/*
 * Checks PermissionHelper against a plain Activity. A camera request without the grant asks the
 * system and reports nothing. handleRequestResult reports the request code only when every result
 * is granted. A location request whose permissions are already granted reports at once.
 */
package com.valrolio.rtrivr2.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private final List<Integer> results = new ArrayList<>();
    /**
     * Each callback call appends its request code, so the list's contents and order show which
     * calls reported.
     */
    private final PermissionHelper.PermissionCallback callback = results::add;

    @Test
    public void requestReportsOnlyWhenEveryPermissionIsGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.requestCameraPermission(activity, PermissionHelper.CAMERA_PERMISSION, callback);
        // Not granted yet, so the helper asks the system instead of calling back; the shadow
        // records the request code it used.
        assertTrue(results.isEmpty());
        assertEquals(PermissionHelper.CAMERA_PERMISSION,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] asked = {Manifest.permission.CAMERA};
        // A denial and an empty result array, which a cancelled request gives, both leave the
        // callback uncalled.
        PermissionHelper.handleRequestResult(activity, 99, asked, new int[]{PackageManager.PERMISSION_DENIED}, callback);
        PermissionHelper.handleRequestResult(activity, 99, asked, new int[0], callback);
        assertTrue(results.isEmpty());
        // Code 99 is passed through as given: the callback receives the code from the result, not
        // CAMERA_PERMISSION.
        PermissionHelper.handleRequestResult(activity, 99, asked, new int[]{PackageManager.PERMISSION_GRANTED}, callback);
        assertEquals(List.of(99), results);

        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionHelper.requestLocationPermission(activity, PermissionHelper.LOCATION_PERMISSION, callback);
        // The second entry, 98, comes from the location request, which calls back at once because
        // both permissions were granted beforehand.
        assertEquals(List.of(99, 98), results);
    }
}
