package com.xd.intl.common.utils

import android.content.Context

/**
 * Sizes in pixels for the SDK's views, from the application's display metrics unless a context is
 * given.
 */
object UIUtils {

    fun dp2px(dpValue: Float): Int = dp2px(LifeUtil.getApp(), dpValue)

    fun dp2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun getScreenWidth(): Int = LifeUtil.getApp().resources.displayMetrics.widthPixels

    fun getScreenHeight(): Int = LifeUtil.getApp().resources.displayMetrics.heightPixels
}
