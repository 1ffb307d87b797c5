package com.tds.common.utils;

import android.content.Context;

/**
 * Small view helpers shared by the SDK's screens.
 */
public class UIUtils {

    /**
     * The string in the context's current locale, as its resources resolve it.
     */
    public static String getLocalizedString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * Density-independent pixels to whole pixels, rounded to the nearest.
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
