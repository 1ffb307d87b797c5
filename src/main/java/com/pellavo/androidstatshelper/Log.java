package com.pellavo.androidstatshelper;

/**
 * The stats helpers' log, written through android.util.Log.
 */
class Log {
    static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
