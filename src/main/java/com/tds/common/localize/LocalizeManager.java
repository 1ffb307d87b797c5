package com.tds.common.localize;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform SDK modules' texts: each module names its strings file in the assets
 * ({language: {key: text}}) and whether it runs in mainland China; the game may fix one language
 * for all of them.
 */
public class LocalizeManager {
    private static final Map<String, Map<String, Map<String, String>>> TEXTS = new HashMap<>();
    private static final Map<String, Boolean> REGION_CN = new HashMap<>();
    private static volatile TapLanguage gameSelectedLanguage = TapLanguage.AUTO;

    /**
     * A missing or unreadable file leaves the module without texts.
     */
    public static synchronized void configSDKLocalize(String sdkName, Context context, String assetFileName, boolean isCN) {
        REGION_CN.put(sdkName, isCN);
        Map<String, Map<String, String>> texts = new HashMap<>();
        try (InputStream in = context.getAssets().open(assetFileName)) {
            Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
            Map<String, Map<String, String>> read = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
            if (read != null) texts = read;
        } catch (Exception ignored) {
        }
        TEXTS.put(sdkName, texts);
    }

    public static void changeGameSelectedLanguage(TapLanguage language) {
        gameSelectedLanguage = language == null ? TapLanguage.AUTO : language;
    }
}
