package com.xd.intl.common.net.interceptors;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Learns the server's clock from each answer's Date header, so signatures carry a time the server
 * accepts even when the device clock is off.
 */
public class ServerTimeInterceptor implements Interceptor {
    private static volatile long offsetMillis = 0L;

    /**
     * The current time on the server's clock, in milliseconds.
     */
    public static long currentServerTime() {
        return System.currentTimeMillis() + offsetMillis;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Date date = response.headers().getDate("Date");
        if (date != null) {
            offsetMillis = date.getTime() - System.currentTimeMillis();
        }
        return response;
    }
}
