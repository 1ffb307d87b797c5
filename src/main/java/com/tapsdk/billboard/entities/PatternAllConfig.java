/*
 * Parses the pattern configuration string into a close button image URL and a MarqueeConfig. The
 * context constructor also stores the raw string in SharedPreferences, and getCache rebuilds an
 * instance from that stored string. Parse failures are logged and leave the fields null, so both
 * getters can return null.
 */
package com.tapsdk.billboard.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.billboard.utils.TapBillboardLogger;

import org.json.JSONObject;

public class PatternAllConfig {
    private static final String CACHE_NAME = "pattern_config";
    private static final String CACHE_KEY = "pattern_all_config";

    private String navigateCloseImgUrl;
    private MarqueeConfig marqueeConfig;

    public PatternAllConfig(String data) {
        if (TextUtils.isEmpty(data)) return;
        try {
            JSONObject json = new JSONObject(data);
            // The URL is read before the marquee config. If the navigate path fails, the marquee
            // is never parsed and both fields stay null; if only the marquee fails, the URL is
            // kept.
            navigateCloseImgUrl = json
                    .getJSONObject("navigate")
                    .getJSONObject("close_btn_img")
                    .getString("url");
            marqueeConfig = new MarqueeConfig(json.getJSONObject("marquee"));
        } catch (Exception e) {
            TapBillboardLogger.d("parse pattern's config fail error = " + e + ";\n origin data = " + data);
        }
    }

    public PatternAllConfig(Context context, String data) {
        this(data);
        // The raw string is cached even when parsing failed, so getCache later reproduces the same
        // result.
        if (!TextUtils.isEmpty(data)) {
            saveCache(context, data);
        }
    }

    public String getNavigateCloseImgUrl() {
        return navigateCloseImgUrl;
    }

    public MarqueeConfig getMarqueeConfig() {
        return marqueeConfig;
    }

    private void saveCache(Context context, String data) {
        if (TextUtils.isEmpty(data) || context == null) return;
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CACHE_KEY, data);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Returns null only for a null context. When nothing is cached, the empty default string
     * yields an instance whose fields are null.
     */
    public static PatternAllConfig getCache(Context context) {
        if (context == null) return null;
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(CACHE_KEY, "");
        return new PatternAllConfig(jsonStr);
    }
}
