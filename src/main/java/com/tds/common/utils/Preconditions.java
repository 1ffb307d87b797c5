/*
 * Argument checks that throw at once, each with the given message: NullPointerException for a null
 * reference and IllegalArgumentException for a null or empty string. Otherwise the value is
 * returned for inline use.
 */
package com.tds.common.utils;

import android.text.TextUtils;

public class Preconditions {

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static String checkStringNotEmpty(String string, String message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
        return string;
    }
}
