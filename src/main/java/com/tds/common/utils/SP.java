/*
 * Holds one preferences file for the module, which initialize opens and inited reports on.
 */
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The platform SDK's shared preferences, set up once per process.
 */
public class SP {
    private static final String NAME = "tds_common_sp";
    private static volatile SharedPreferences preferences;

    public static boolean inited() {
        return preferences != null;
    }

    public static synchronized void initialize(Context context) {
        // The application context is used so that no activity is held; calling this again just
        // replaces the field.
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
