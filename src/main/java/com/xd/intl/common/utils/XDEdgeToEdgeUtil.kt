/*
 * Turns on edge-to-edge drawing for a window. It first decides whether each bar should be dark
 * from the decor view's resources. It then picks an implementation by API level, applies both bar
 * styles, and sets the display cutout mode.
 */
package com.xd.intl.common.utils

import android.graphics.Color
import android.os.Build
import android.view.Window

object XDEdgeToEdgeUtil {

    private var _impl: EdgeToEdgeImpl? = null

    /**
     * The navigation bar scrim defaults are near-opaque white (alpha 0xe6) for light mode and
     * half-transparent dark grey (alpha 0x80) for dark mode; the status bar defaults to
     * transparent in both modes.
     */
    private val DefaultLightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff)
    private val DefaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    @JvmOverloads
    fun enableEdgeToEdge(
        window: Window,
        statusBarStyle: SystemBarStyle = SystemBarStyle.auto(
            Color.TRANSPARENT,
            Color.TRANSPARENT
        ),
        navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(
            DefaultLightScrim,
            DefaultDarkScrim
        )
    ) {
        val decorView = window.decorView
        val statusBarIsDark = statusBarStyle.detectDarkMode(decorView.resources)
        val navigationBarIsDark = navigationBarStyle.detectDarkMode(decorView.resources)
        // Only the EdgeToEdgeApi23 choice, used below API 26, is stored in _impl; on API 26 and
        // above a new instance is created on each call.
        val impl = _impl ?: (when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> EdgeToEdgeApi29()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> EdgeToEdgeApi26()
            else -> EdgeToEdgeApi23().also {
                _impl = it
            }
        })
        impl.setUp(
            statusBarStyle = statusBarStyle,
            navigationBarStyle = navigationBarStyle,
            window = window,
            view = decorView,
            statusBarIsDark = statusBarIsDark,
            navigationBarIsDark = navigationBarIsDark,
        )
        // The cutout mode is set after setUp, using the same window.
        impl.adjustLayoutInDisplayCutoutMode(window)
    }
}
