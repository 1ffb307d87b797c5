/*
 * Builds one OkHttp client and one Retrofit instance on the first getInstance call, and shares
 * them from then on. Each request passes the interceptors in the order they are added: logging,
 * host change, timeout, common queries with signature, then server time. The base URL is read from
 * HostManager once, at construction. A server URL set later still reaches requests, because
 * ChangeHostInterceptor rewrites the SDK's own hosts.
 */
package com.xd.intl.common.net;

import com.xd.intl.common.net.interceptors.ChangeHostInterceptor;
import com.xd.intl.common.net.interceptors.CommonQueriesRewriteInterceptor;
import com.xd.intl.common.net.interceptors.DynamicTimeoutInterceptor;
import com.xd.intl.common.net.interceptors.HttpEventListener;
import com.xd.intl.common.net.interceptors.HttpLoggingInterceptor;
import com.xd.intl.common.net.interceptors.ServerTimeInterceptor;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.GsonUtils;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The SDK's HTTP client: Retrofit on OkHttp with Gson and RxJava2, against HostManager's base
 * URL, with the common queries, the signature header and the server time on every request.
 */
public class Api {
    /**
     * volatile, so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile Api instance;

    private final Retrofit retrofit;
    private final CommonApiService commonApiService;

    private Api() {
        // Logging comes first, so it logs the request as the caller made it, before the host,
        // queries and signature are changed further down the chain.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(EnvHelper.isLogDebuggable()
                        ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                .addInterceptor(new ChangeHostInterceptor())
                .addInterceptor(new DynamicTimeoutInterceptor())
                .addInterceptor(new CommonQueriesRewriteInterceptor())
                .addInterceptor(new ServerTimeInterceptor())
                .eventListenerFactory(HttpEventListener.FACTORY)
                .build();
        // Gson from GsonUtils parses the answers. The RxJava2 adapter subscribes calls on the io
        // scheduler, so they run off the caller's thread.
        retrofit = new Retrofit.Builder()
                .baseUrl(HostManager.getInstance().getXdBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
        // The common endpoints are created once here, while create() builds other service
        // interfaces on the same Retrofit at each call.
        commonApiService = retrofit.create(CommonApiService.class);
    }

    public static Api getInstance() {
        if (instance == null) {
            // The second check inside the lock stops two threads that both passed the first check
            // from building two clients.
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    public CommonApiService getCommonApiService() {
        return commonApiService;
    }

    /**
     * A module's own endpoints on the same client.
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
