package com.xd.intl.common.net;

import com.xd.intl.common.config.XDGServerConfig;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The common module's endpoints on the SDK server.
 */
public interface CommonApiService {
    @GET("api/init/v1/config")
    Observable<XDGServerConfig> fetchTDSCoreConfig();
}
