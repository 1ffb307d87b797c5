package com.xd.intl.common.utils;

import android.app.Activity;

public class ActivityUtils {

    /**
     * Alive means not null, not finishing and not destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityNotAlive(Activity activity) {
        return !isActivityAlive(activity);
    }
}
