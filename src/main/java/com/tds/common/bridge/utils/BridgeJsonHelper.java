package com.tds.common.bridge.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON text for results handed back across the bridge; null values are written too, so the engine
 * sees every key.
 */
public class BridgeJsonHelper {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static String object2JsonString(Object object) {
        return GSON.toJson(object);
    }
}
