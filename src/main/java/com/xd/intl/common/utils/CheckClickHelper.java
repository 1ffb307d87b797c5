package com.xd.intl.common.utils;

import android.os.SystemClock;

/**
 * Drops taps that come too fast after the last accepted one.
 */
public class CheckClickHelper {
    private static final long MIN_INTERVAL_MS = 1000L;
    private static long lastAcceptedAt = -MIN_INTERVAL_MS;

    /**
     * True (and a "too fast" toast) when the last accepted tap was less than a second ago; false
     * accepts this tap.
     */
    public static synchronized boolean antiShakeClickWithTips() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAcceptedAt < MIN_INTERVAL_MS) {
            ToastUtils.showShort(LifeUtil.getApp(), Res.getStringValue(LifeUtil.getApp(), "xdg_click_too_fast"));
            return true;
        }
        lastAcceptedAt = now;
        return false;
    }
}
