/*
 * Passes each request's URL through HostManager.replaceUrl and sends the result on. A request
 * whose URL comes back unchanged is sent on as the same object.
 */
package com.xd.intl.common.net.interceptors;

import com.xd.intl.common.net.HostManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends requests for the SDK's own hosts to the server HostManager has set.
 */
public class ChangeHostInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl replaced = HostManager.getInstance().replaceUrl(request.url());
        if (!replaced.equals(request.url())) {
            request = request.newBuilder().url(replaced).build();
        }
        return chain.proceed(request);
    }
}
