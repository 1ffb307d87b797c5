package com.xd.intl.common.utils;

import android.util.Log;

/**
 * The SDK's log. Debug output is written only when EnvHelper's log switch is on.
 */
public class XDLogger {
    private static final String TAG = "XDGSDK";

    public static void d(String msg) {
        if (EnvHelper.isLogDebuggable()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
