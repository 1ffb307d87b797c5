/*
 * Reads the level once per request, so a setLevel call during a request cannot mix two levels in
 * one log. One block is written for the request before it is sent and one for the answer after it.
 * The answer line takes its URL from response.request(), so it shows the final URL after later
 * interceptors changed it.
 */
package com.xd.intl.common.net.interceptors;

import com.xd.intl.common.utils.XDLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs requests and answers: NONE nothing, BASIC the lines, HEADERS also headers, BODY also
 * bodies (up to 64 KB of an answer).
 */
public class HttpLoggingInterceptor implements Interceptor {
    public enum Level {NONE, BASIC, HEADERS, BODY}

    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Level current = level;
        Request request = chain.request();
        if (current == Level.NONE) {
            return chain.proceed(request);
        }
        StringBuilder sb = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        // compareTo follows declaration order, so both HEADERS and BODY print the headers.
        if (current.compareTo(Level.HEADERS) >= 0) {
            sb.append('\n').append(request.headers());
        }
        if (current == Level.BODY && request.body() != null) {
            Buffer buffer = new Buffer();
            // The body is written into a separate buffer to read it for the log.
            request.body().writeTo(buffer);
            sb.append('\n').append(buffer.readUtf8());
        }
        XDLogger.d(sb.toString());
        Response response = chain.proceed(request);
        StringBuilder rb = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.request().url());
        if (current.compareTo(Level.HEADERS) >= 0) {
            rb.append('\n').append(response.headers());
        }
        if (current == Level.BODY) {
            // peekBody copies at most 64 KB without consuming the body, so the caller can still
            // read the whole answer. A longer body is logged only up to its first 64 KB.
            rb.append('\n').append(response.peekBody(64 * 1024).string());
        }
        XDLogger.d(rb.toString());
        return response;
    }
}
