/*
 * Builds URLs and URIs by appending query parameters, and parses a query string into a Bundle. The
 * builders let Uri.Builder encode each key and value and keep any query already in the URL. The
 * parser splits on '&' and then '=', URL-decodes as UTF-8 by default, and logs pairs it cannot
 * decode when debug logging is on.
 */
package com.xd.intl.common.utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;

public class HttpUtils {

    public static final String Charset_UTF_8 = "UTF-8";

    /**
     * Each map entry is appended as an encoded query parameter after any existing ones. A null map
     * yields the same address with nothing added.
     */
    public static Uri buildUri(Uri uri, Map<String, String> param) {
        Uri.Builder builder = uri.buildUpon();
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Returns null when the URL cannot be parsed or the bundle is null. Only String values in the
     * bundle become parameters; values of any other type are skipped.
     */
    public static Uri buildUri(String url, Bundle bundle) {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
        }
        if (uri == null || bundle == null) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object obj = bundle.get(key);
            if (obj instanceof String) {
                builder.appendQueryParameter(key, (String) obj);
            }
        }
        return builder.build();
    }

    public static String buildUrl(String url, Map<String, String> param) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Decodes keys and values by default.
     */
    public static Bundle parseUrlQueryString(String query) {
        return parseUrlQueryString(query, true);
    }

    /**
     * Each "key=value" piece with exactly two parts is stored. A bare "key" is stored with "".
     * Because split drops trailing empty strings, "a=" also stores "". A piece such as "a=b=c"
     * splits into three parts and is dropped. When a key repeats, the later value wins. Example
     * with decoding: "a=1&b&c=x%20y" gives a="1", b="", c="x y".
     */
    public static Bundle parseUrlQueryString(String query, boolean decode) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(query)) {
            return bundle;
        }
        if (query.contains("&")) {
            String[] paramArray = query.split("&");
            for (String param : paramArray) {
                String[] keyVal = param.split("=");
                // A decode failure skips only this pair; the loop goes on with the rest.
                try {
                    if (keyVal.length == 2) {
                        if (decode) {
                            bundle.putString(URLDecoder.decode(keyVal[0], Charset_UTF_8), URLDecoder.decode(keyVal[1], Charset_UTF_8));
                        } else {
                            bundle.putString(keyVal[0], keyVal[1]);
                        }
                    } else if (keyVal.length == 1) {
                        if (decode) {
                            bundle.putString(URLDecoder.decode(keyVal[0], Charset_UTF_8), "");
                        } else {
                            bundle.putString(keyVal[0], "");
                        }
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("parseUrlQueryString error: " + (e.getClass().getSimpleName() + ": " + e.getMessage()));
                    }
                }
            }
        } else {
            // With no '&' the whole query is a single pair, handled by the same two-part and
            // one-part rules.
            String[] keyVal = query.split("=");
            try {
                if (keyVal.length == 2) {
                    if (decode) {
                        bundle.putString(URLDecoder.decode(keyVal[0], Charset_UTF_8), URLDecoder.decode(keyVal[1], Charset_UTF_8));
                    } else {
                        bundle.putString(keyVal[0], keyVal[1]);
                    }
                } else if (keyVal.length == 1) {
                    if (decode) {
                        bundle.putString(URLDecoder.decode(keyVal[0], Charset_UTF_8), "");
                    } else {
                        bundle.putString(keyVal[0], "");
                    }
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("parseUrlQueryString error: " + (e.getClass().getSimpleName() + ": " + e.getMessage()));
                }
            }
        }
        return bundle;
    }

}
