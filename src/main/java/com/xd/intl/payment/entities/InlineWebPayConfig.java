package com.xd.intl.payment.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.intl.common.utils.LifeUtil;

/**
 * Remembers the choice the user last submitted on the inline web pay page, so the next page
 * opens with it.
 */
public class InlineWebPayConfig {
    private static final String PREFS = "xdg_inline_web_pay";
    private static final String KEY_SELECTED = "user_selected_params";
    private static final InlineWebPayConfig INSTANCE = new InlineWebPayConfig();

    private InlineWebPayConfig() {
    }

    public static InlineWebPayConfig getInstance() {
        return INSTANCE;
    }

    public void saveUserSelectedParams(String params) {
        prefs().edit().putString(KEY_SELECTED, params).apply();
    }

    /** The last submitted params (JSON), or null. */
    public String getUserSelectedParams() {
        return prefs().getString(KEY_SELECTED, null);
    }

    private SharedPreferences prefs() {
        return LifeUtil.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
