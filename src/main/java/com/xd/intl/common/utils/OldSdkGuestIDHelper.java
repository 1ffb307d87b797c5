package com.xd.intl.common.utils;

import android.content.Context;

/**
 * The guest id an older SDK version of this app saved, so a guest keeps their account after the
 * update.
 */
public class OldSdkGuestIDHelper {
    private static final String OLD_SP_NAME = "xdsdk_guest";
    private static final String OLD_GUEST_ID_KEY = "guest_id";

    /**
     * "" when the app never ran an older SDK.
     */
    public static String getOldGuestID() {
        return LifeUtil.getApp().getSharedPreferences(OLD_SP_NAME, Context.MODE_PRIVATE)
                .getString(OLD_GUEST_ID_KEY, "");
    }
}
