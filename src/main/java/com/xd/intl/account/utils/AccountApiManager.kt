/*
 * Wraps the Retrofit account endpoints as Rx streams. A successful union login stores the token in
 * GlobalUserStore. A refresh stores its result only if the stored token's kid still matches the
 * one read when subscribing. Code requests send an empty map when headers are null, and the bind
 * list comes back as plain maps.
 */
package com.xd.intl.account.utils

import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.entity.TapSessionToken
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.Api
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The account requests. A token the server issues (login, refresh) is stored at once, so the
 * requests after it are signed with it.
 */
object AccountApiManager {
    /**
     * Because this is a getter, each access creates the service again from Api's current instance.
     */
    private val service: AccountApiService
        get() = Api.getInstance().create(AccountApiService::class.java)

    @JvmStatic
    fun unionLogin(unionToken: UnionToken): Single<XDAccessToken> =
        service.unionLogin(unionToken.toParams()).doOnSuccess { GlobalUserStore.saveAccessToken(it) }

    @JvmStatic
    fun unionBind(unionToken: UnionToken): Single<BindStatusBean> = service.unionBind(unionToken.toParams())

    @JvmStatic
    fun getUserInfo(): Single<XDGUser> = service.getUserInfo()

    /**
     * defer reads the kid at each subscription, not when refreshToken() is called. Example: kid A
     * is refreshed, and the user signs in again as kid B before the answer arrives; B ≠ A, so the
     * answer is dropped.
     */
    @JvmStatic
    fun refreshToken(): Single<XDAccessToken> = Single.defer {
        // Saved only while the stored token is still the refreshed one: a logout or another login
        // in the meantime keeps its own.
        val refreshed = GlobalUserStore.getCurrentAccessToken()?.kid
        service.refreshToken().doOnSuccess {
            // If no token was stored at subscription, refreshed is null and the result is never
            // saved.
            if (refreshed != null && GlobalUserStore.getCurrentAccessToken()?.kid == refreshed) GlobalUserStore.saveAccessToken(it)
        }
    }

    @JvmStatic
    fun fetchTapSessionToken(): Observable<TapSessionToken> = service.fetchTapSessionToken()

    /**
     * Null headers are sent as an empty map, so the request carries no extra headers.
     */
    @JvmStatic
    fun sendVerificationCode(param: OtpReqParam, headers: Map<String, String>?): Single<CodeSendResult> =
        service.sendVerificationCode(param.toParams(), headers ?: emptyMap())

    @JvmStatic
    fun sendVerificationCode4Unbind(param: OtpReqParam, headers: Map<String, String>?): Single<CodeSendResult> =
        service.sendVerificationCode4Unbind(param.toParams(), headers ?: emptyMap())

    @JvmStatic
    fun unbind(unbindTypeBean: UnbindTypeBean): Single<BindStatusBean> = service.unbind(unbindTypeBean.toParams())

    /**
     * Each bound account's map is copied with toMap(), giving a list of plain maps.
     */
    @JvmStatic
    fun getBindList(): Single<List<Map<String, Any?>>> = service.getBindList().map { list -> list.map { it.toMap() } }

    @JvmStatic
    fun deleteAccount(): Single<BindStatusBean> = service.deleteAccount()
}
