/*
 * Static wrappers over android.util.Log that log under a fixed tag (the class name plus a suffix)
 * and also prefix every message with that tag in brackets; only d() checks the DEBUG flag.
 */
package com.xd.intl.common.utils;

import android.util.Log;

public class TDSLogger {
    private static final String TAG = TDSLogger.class.getSimpleName()+"_6.21.2";

    private static boolean DEBUG = true;

    static boolean isDebug() {
        return DEBUG;
    }

    public static void i(String msg) {
        Log.i(TAG, "["+TAG+"]"+msg);
    }

    /**
     * tagEx changes only the log tag, for example "pay" gives TAG + "-pay", while the message
     * prefix keeps the plain tag.
     */
    public static void i(String msg,String tagEx) {
        Log.i(TAG+"-"+tagEx, "["+TAG+"]"+msg);
    }

    public static void d(String msg) {
        if(TDSLogger.isDebug()) {
            Log.d(TAG,  "["+TAG+"]"+msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG,  "["+TAG+"]"+msg);
    }

    public static void w(String msg) {
        Log.w(TAG,  "["+TAG+"]"+msg);
    }
}
