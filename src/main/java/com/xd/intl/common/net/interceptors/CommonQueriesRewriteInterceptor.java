/*
 * Takes one server-corrected timestamp per request and uses it both for the common queries and for
 * the signature, so the time in the URL and the time in the header agree.
 */
package com.xd.intl.common.net.interceptors;

import android.text.TextUtils;

import com.xd.intl.common.net.CommonParameterManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds CommonParameterManager's common queries to every request and, for a signed-in user, the
 * "Authorization" header signed over the final URL.
 */
public class CommonQueriesRewriteInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long timestamp = ServerTimeInterceptor.currentServerTime();
        CommonParameterManager manager = CommonParameterManager.getInstance();
        HttpUrl url = manager.buildNewRequestUrl(request, timestamp);
        Request.Builder builder = request.newBuilder().url(url);
        // Signed over the rewritten URL, so the signature covers the queries just added. An empty
        // result leaves the request without an Authorization header.
        String authorization = manager.getRequestAuthorizationHeaderString(url.toString(), request.method(), timestamp);
        if (!TextUtils.isEmpty(authorization)) {
            builder.header("Authorization", authorization);
        }
        return chain.proceed(builder.build());
    }
}
