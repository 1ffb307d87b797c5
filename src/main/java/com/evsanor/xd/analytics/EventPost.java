/*
 * Sends one analytics event to the URL set by setUrl and keeps retrying until the request reports
 * success. The JSON payload goes into a single URL-encoded parameter next to fixed version and
 * topic parameters. commit blocks its calling thread for the whole retry loop.
 */
package com.evsanor.xd.analytics;

import java.net.URLEncoder;

import org.json.JSONObject;

class EventPost {
    private static final String TAG = EventPost.class.getCanonicalName();
    /**
     * Shared by every commit call and null until setUrl runs.
     */
    private static String url;

    public static void setUrl(String url) {
        EventPost.url = url;
    }

    // Retries every 5 seconds until the server accepts the data.
    public static void commit(JSONObject data) {
        TXALog.d(TAG, "post data to:  " + url + "  data:  " + data.toString());
        boolean postSuccess;
        // The break on success is the only exit. A failed response or any exception falls through
        // to the 5 s sleep and then tries again.
        do {
            postSuccess = false;
            try {
                // The JSON text is URL-encoded as UTF-8 and passed as "content". Connect and read
                // each time out after 5000 ms.
                HttpRequest request = HttpRequest
                    .get(url, false, "APIVersion", "0.6.0", "content",
                        URLEncoder.encode(data.toString(), "UTF-8"), "__topic__", "sdk_log")
                    .readTimeout(5000)
                    .connectTimeout(5000);
                postSuccess = request.ok();
                if (postSuccess) {
                    TXALog.d(TAG, "post data to: " + url + " success ");
                    break;
                }
                TXALog.i(TAG, "post data to: " + url + " failed:   " + request.message());
            } catch (Exception e) {
                TXALog.printStackTrace(e);
                TXALog.i(TAG, "post data to:  " + url + " with error:  " + e.getMessage());
            }
            if (!postSuccess) {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    TXALog.printStackTrace(e);
                }
            }
        } while (true);
    }
}
