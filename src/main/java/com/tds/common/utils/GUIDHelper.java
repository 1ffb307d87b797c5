/*
 * Keeps one random UUID string per app install. init reads it from a private preferences file, or
 * on the first run makes one and stores it, and then holds it in the guid field.
 */
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The platform SDK's install id: made once and kept in the app's preferences.
 */
public enum GUIDHelper {
    INSTANCE;

    private static final String SP_NAME = "tds_guid";
    private static final String KEY = "guid";

    private volatile String guid;

    public synchronized void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY, null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            // apply() writes in the background, and the value is held in the field below at once
            // either way.
            sp.edit().putString(KEY, saved).apply();
        }
        guid = saved;
    }
}
