package com.xd.intl.account.utils;

import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;

import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The account module's endpoints on the SDK server. Requests made while a user is signed in carry
 * the MAC Authorization of the stored token (CommonQueriesRewriteInterceptor).
 */
public interface AccountApiService {
    /** Signs in with a third-party credential (UnionToken.toParams()); answers the XD token. */
    @POST("api/login/v1/union")
    Single<XDAccessToken> unionLogin(@Body Map<String, Object> params);

    /** Binds a third-party credential (UnionToken.toParams()) to the signed-in account. */
    @POST("api/account/v1/bind")
    Single<BindStatusBean> unionBind(@Body Map<String, Object> params);

    /** The signed-in user. */
    @GET("api/account/v1/info")
    Single<XDGUser> getUserInfo();

    /** A fresh XD token for the signed-in user. */
    @POST("api/login/v1/token/refresh")
    Single<XDAccessToken> refreshToken();

    /** The TapTap platform session token of the signed-in user. */
    @GET("api/login/v1/tds/session-token")
    Observable<TapSessionToken> fetchTapSessionToken();
}
