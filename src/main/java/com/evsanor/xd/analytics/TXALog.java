package com.evsanor.xd.analytics;

import android.util.Log;

/**
 * The analytics log. Debug lines are written only after setDebug(true); info lines and stack
 * traces always are.
 */
public class TXALog {
    private static volatile boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void printStackTrace(Throwable e) {
        Log.w("TXA", Log.getStackTraceString(e));
    }
}
