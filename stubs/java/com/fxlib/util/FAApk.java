/*
 * Stand-in for the outside fxlib utility library (not served by any registry):
 * a small working replacement of the members this app calls.
 */
package com.fxlib.util;

import android.os.Handler;
import android.os.Looper;

public class FAApk {

    private static Handler sMainHandler;

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
