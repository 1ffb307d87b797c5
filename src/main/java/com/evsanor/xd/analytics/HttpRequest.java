package com.evsanor.xd.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A GET over HttpURLConnection. Timeouts are set before the request is sent, which happens on the
 * first call to ok() or message(); the response body is read and dropped so the connection can be
 * reused.
 */
class HttpRequest {
    private final String url;
    private int readTimeout;
    private int connectTimeout;
    private HttpURLConnection connection;
    private int code;
    private String message;

    private HttpRequest(String url) {
        this.url = url;
    }

    /**
     * params are name, value pairs appended to baseUrl as a query with '?' or '&'. Values are used
     * as given; encode=true URL-encodes them (UTF-8).
     */
    static HttpRequest get(String baseUrl, boolean encode, Object... params) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl);
        char separator = baseUrl.indexOf('?') < 0 ? '?' : '&';
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(separator);
            separator = '&';
            String name = String.valueOf(params[i]);
            String value = String.valueOf(params[i + 1]);
            url.append(encode ? URLEncoder.encode(name, "UTF-8") : name).append('=')
                .append(encode ? URLEncoder.encode(value, "UTF-8") : value);
        }
        return new HttpRequest(url.toString());
    }

    HttpRequest readTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    HttpRequest connectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    /**
     * True when the server answered 200.
     */
    boolean ok() throws IOException {
        send();
        return code == HttpURLConnection.HTTP_OK;
    }

    String message() throws IOException {
        send();
        return message;
    }

    private void send() throws IOException {
        if (connection != null) {
            return;
        }
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        try {
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                byte[] buffer = new byte[1024];
                while (body.read(buffer) != -1) {
                    // drop
                }
                body.close();
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }
}
