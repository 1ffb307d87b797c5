package com.xd.intl.account.utils;

import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.bean.CodeSendResult;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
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

    /** Sends a sign-in/bind code to the account in the params; headers may carry the captcha sig. */
    @POST("api/login/v1/code")
    Single<CodeSendResult> sendVerificationCode(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /** Sends an unbind code to the signed-in user's bound account of the type in the params. */
    @POST("api/account/v1/unbind/code")
    Single<CodeSendResult> sendVerificationCode4Unbind(@Body Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /** Unbinds the type (with its code for email/phone) from the signed-in user. */
    @POST("api/account/v1/unbind")
    Single<BindStatusBean> unbind(@Body Map<String, Object> params);

    /** The signed-in user's bound accounts: each with its type number and open id. */
    @GET("api/account/v1/bind/list")
    Single<List<Map<String, Object>>> getBindList();

    /** Deletes the signed-in user's account. */
    @POST("api/account/v1/delete")
    Single<BindStatusBean> deleteAccount();
}
