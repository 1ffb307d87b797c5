package com.xd.intl.common.tracker.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.xd.intl.common.utils.XDLogger;

/**
 * The attribution side of the SDK.
 */
public class ADsSdkHelper {
    /** Manifest meta-data with the distribution channel the app was packaged for. */
    public static final String CHANNEL_META_KEY = "XD_CHANNEL";

    /**
     * The app's distribution channel from its manifest, or "" when it has none.
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                Object channel = metaData.get(CHANNEL_META_KEY);
                if (channel != null) {
                    return String.valueOf(channel);
                }
            }
        } catch (Exception e) {
            XDLogger.w("getChannelName error: " + e.getMessage());
        }
        return "";
    }

    private static final java.util.List<String> pendingEvents = new java.util.ArrayList<>();

    /**
     * A login of the given user: queued as the register/login event, keyed by the user id, for the
     * ad SDKs the build carries (none in this app: see checkNeedReportEvents).
     */
    public static synchronized void logRegisterLoginEventWithUniqueID(String userId, String loginType) {
        pendingEvents.add("login:" + userId + ":" + loginType);
    }

    /**
     * Hands the queued events to the ad SDKs. This app bundles no ad SDK, so they are written to
     * the log and dropped.
     */
    public static synchronized void checkNeedReportEvents() {
        for (String event : pendingEvents) {
            XDLogger.i("ads event (no ad SDK in this build): " + event);
        }
        pendingEvents.clear();
    }
}
