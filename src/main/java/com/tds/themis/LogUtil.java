/*
 * Sends the themis module's messages to the Android debug log under one fixed tag.
 */
package com.tds.themis;

import android.util.Log;

/**
 * The themis module's log.
 */
final class LogUtil {
  private static final String TAG = "Themis";

  /**
   * This class has no instances; it is used through the static method only.
   */
  private LogUtil() {
  }

  static void log(final String message) {
    Log.d(TAG, message);
  }
}
