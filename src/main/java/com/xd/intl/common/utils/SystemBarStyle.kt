package com.xd.intl.common.utils

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color

/**
 * How a system bar looks under edge-to-edge: its scrim colour in light and dark mode, and how dark
 * mode is detected. [auto] follows the system's night mode.
 */
class SystemBarStyle private constructor(
    private val lightScrim: Int,
    internal val darkScrim: Int,
    internal val nightMode: Int,
    internal val detectDarkMode: (Resources) -> Boolean
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun auto(
            lightScrim: Int,
            darkScrim: Int,
            detectDarkMode: (Resources) -> Boolean = { resources ->
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            }
        ): SystemBarStyle = SystemBarStyle(lightScrim, darkScrim, Configuration.UI_MODE_NIGHT_UNDEFINED, detectDarkMode)
    }

    internal fun getScrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim

    /**
     * With an automatic style the system draws its own contrast scrim, so the bar stays
     * transparent.
     */
    internal fun getScrimWithEnforcedContrast(isDark: Boolean): Int = when {
        nightMode == Configuration.UI_MODE_NIGHT_UNDEFINED -> Color.TRANSPARENT
        isDark -> darkScrim
        else -> lightScrim
    }
}
