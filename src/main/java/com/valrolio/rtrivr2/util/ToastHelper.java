package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    /**
     * One shared Toast, so a new message replaces the one shown. It keeps the application context
     * of the first call's context, so no activity is held.
     */
    public static Toast toast;

    /**
     * message is a string resource ID.
     */
    public static void showShortToast(Context context, int message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setText(message);
        }

        toast.show();
    }

    public static void showLongToast(Context context, int message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setText(message);
        }

        toast.show();
    }
}
