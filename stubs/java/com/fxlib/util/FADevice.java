/*
 * Stand-in for the outside fxlib utility library (not served by any registry):
 * a small working replacement of the members this app calls.
 */
package com.fxlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FADevice {

    private static final String PREFS = "fxlib_device";
    private static final String KEY_UUID = "uuid";

    // One id for this install: made at the first call, kept in the app's preferences
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
