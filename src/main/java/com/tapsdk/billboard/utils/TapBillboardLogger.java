package com.tapsdk.billboard.utils;

import android.util.Log;

/**
 * The billboard module's debug log.
 */
public class TapBillboardLogger {
    private static final String TAG = "TapBillboard";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
