/*
 * Reports whether Google Play services can be used on this device: true only for
 * ConnectionResult.SUCCESS, and false for any other status, such as missing or outdated.
 */
package com.valrolio.rtrivr2.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
