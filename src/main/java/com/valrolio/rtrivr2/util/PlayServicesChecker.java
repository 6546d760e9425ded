package com.valrolio.rtrivr2.util;

import android.content.Context;

public class PlayServicesChecker {

    /**
     * True only when the call returns 0; any other code counts as unavailable.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        return com.google.android.gms.common.b_2.a().b(context) == 0;
    }
}
