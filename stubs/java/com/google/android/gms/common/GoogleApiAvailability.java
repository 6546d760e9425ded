// Stand-in for Google Play services base's com.google.android.gms.common.GoogleApiAvailability. The stand-ins of
// maps and location are always there, so Play services answer as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed answer; the library checks the installed Play services.
        return ConnectionResult.SUCCESS;
    }
}
