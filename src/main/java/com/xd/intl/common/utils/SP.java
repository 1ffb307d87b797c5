/*
 * Wraps one private shared-preferences file of the app, opened by name through getSP. Reads return
 * the stored string or the given default. Writes and clear go through apply, so they return before
 * the change reaches disk.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named shared-preferences file of the app.
 */
public class SP {
    private final SharedPreferences preferences;

    private SP(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SP getSP(String name) {
        return new SP(LifeUtil.getApp().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
