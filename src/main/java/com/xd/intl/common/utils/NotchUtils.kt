package com.xd.intl.common.utils

import android.app.Activity
import android.os.Build

/**
 * Display cutout (notch) of the window an activity shows in.
 */
object NotchUtils {
    /** True when the window reports a display cutout (API 28+). */
    fun hasNotchScreen(activity: Activity): Boolean = getNotchHeight(activity) > 0

    /** The cutout's depth in pixels: the largest inset it takes from any side, 0 without one. */
    fun getNotchHeight(activity: Activity): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
        val cutout = activity.window?.decorView?.rootWindowInsets?.displayCutout ?: return 0
        return maxOf(cutout.safeInsetTop, cutout.safeInsetBottom, cutout.safeInsetLeft, cutout.safeInsetRight)
    }
}
