package com.tds.common.net.json;

import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * Builds entities that read themselves from JSON: the class needs a constructor taking a
 * JSONObject, as the billboard entities have.
 */
public class JsonUtil {

    /**
     * A class without such a constructor, or one whose constructor throws, fails with
     * IllegalArgumentException.
     */
    public static <T> T parse(JSONObject json, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(JSONObject.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot parse " + type.getName() + " from " + json, e);
        }
    }
}
