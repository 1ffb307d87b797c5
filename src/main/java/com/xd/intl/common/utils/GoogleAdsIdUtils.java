package com.xd.intl.common.utils;

import android.os.Looper;

import java.lang.reflect.Method;

/**
 * The Google advertising id, when Google Play services are in the app.
 */
public class GoogleAdsIdUtils {

    /**
     * Blocks while Play services answers, so it is never asked on the main thread. "" when Play
     * services is absent, the user limited ad tracking, or the call fails.
     */
    public static String getGoogleAdsIdSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return "";
        }
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = client.getMethod("getAdvertisingIdInfo", android.content.Context.class);
            Object info = getInfo.invoke(null, LifeUtil.getApp());
            if (info == null) return "";
            Boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            if (Boolean.TRUE.equals(limited)) return "";
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? "" : id.toString();
        } catch (Throwable e) {
            XDLogger.d("google ads id unavailable: " + e);
            return "";
        }
    }
}
