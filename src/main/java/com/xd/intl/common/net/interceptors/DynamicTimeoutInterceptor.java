package com.xd.intl.common.net.interceptors;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Per-request timeouts: a request may carry the header {@value #HEADER_TIMEOUT} with seconds; the
 * header is removed before sending. Without it the SDK's default timeout applies.
 */
public class DynamicTimeoutInterceptor implements Interceptor {
    public static final String HEADER_TIMEOUT = "XD-Dynamic-Timeout";
    private static final int DEFAULT_TIMEOUT_SECONDS = 15;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int seconds = DEFAULT_TIMEOUT_SECONDS;
        String header = request.header(HEADER_TIMEOUT);
        if (header != null) {
            try {
                seconds = Integer.parseInt(header.trim());
            } catch (NumberFormatException ignored) {
            }
            request = request.newBuilder().removeHeader(HEADER_TIMEOUT).build();
        }
        return chain.withConnectTimeout(seconds, TimeUnit.SECONDS)
                .withReadTimeout(seconds, TimeUnit.SECONDS)
                .withWriteTimeout(seconds, TimeUnit.SECONDS)
                .proceed(request);
    }
}
