/*
 * Runs Apple sign-in as an RxJava Single: authorize builds the Apple authorize URL from config,
 * opens AppleAuthActivity with it, and waits for a local broadcast with the outcome. The broadcast
 * receiver and the Single meet through the shared resultEmitter field. The Single sets that field
 * when subscribed, and the receiver completes it with an AppleUnionToken or a LoginException. A
 * missing service id or a fragment without an activity fails the Single at once instead of opening
 * the page.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Fragment
import android.content.Intent
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.model.AppleUnionToken
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.account.v2.ui.AppleAuthActivity
import com.xd.intl.account.v2.ui.BaseAuthActivity
import com.xd.intl.common.base.RegionType
import com.xd.intl.common.net.HostManager
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 *功能描述：Apple登录的授权获取Url、结果等实现。
 *      Apple使用的是post表单提交数据的方式（response_mode=form_post），
 *      结果通过本地广播回传。
 */
class AppleAuthImpl : AuthTask {

    /**
     * Set on each subscription and read by the receiver; stays null until the Single returned by
     * authorize is subscribed, so a broadcast arriving before then reaches no emitter.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    companion object {

        private const val GLOBAL_REDIRECT_URI_HOST = "https://redirect-global.example"

        private const val CN_REDIRECT_URI_HOST = "https://redirect-cn.example"
    }

    override fun authorize(fragment: Fragment): Single<UnionToken> {
        // The receiver is registered when authorize is called, before any subscription, so it is
        // in place by the time the activity can report.
        listenAuthResult()
        return Single.create {
            resultEmitter = it

            val authUrl = getAppleAuthUrl()
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("Apple authorization url: $authUrl")
            }
            // A null URL means the service id was missing or encoding failed; see getAppleAuthUrl.
            if (authUrl.isNullOrEmpty()) {
                resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException("parse apple authorization url error, please check."))
            } else {
                val activity = fragment.activity
                if (activity != null) {
                    val intent = Intent(activity, AppleAuthActivity::class.java)
                    intent.putExtra(BaseAuthActivity.EXTRA_BUNDLE_URL, authUrl)
                    activity.startActivity(intent)
                } else {
                    resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException("apple authorization needs an activity"))
                }
            }
        }
    }

    /**
     * Nothing to do: the result reaches this class through the broadcast receiver, not through
     * activity results.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun listenAuthResult() {

        // Listen Apple login result by local broad receiver
        val broadCastManager = SimpleLocalBroadcastManager.getBroadCastManager(AppleAuthActivity.APPLE_AUTH_BROADCAST_NAME)

        // Clears any receiver this manager still holds, so a new authorize call leaves only one
        // listener.
        broadCastManager.unRegisterReceiver()
        broadCastManager.registerReceiver { resultCode, resultBundle ->

            when (resultCode) {

                // Success, cancel, or anything else: a failure carrying an optional "reason".
                BaseAuthActivity.ACTION_WEB_AUTH_SUCCESS -> {
                    val code = resultBundle?.get(AppleAuthActivity.APPLE_AUTH_CODE) as? String
                    val token = resultBundle?.get(AppleAuthActivity.APPLE_AUTH_TOKEN) as? String

                    // Either value may be null if the bundle lacks it or holds a non-String; the
                    // token is still emitted.
                    resultEmitter?.safeOnSuccess(AppleUnionToken(token = token, code = code))
                }

                BaseAuthActivity.ACTION_WEB_AUTH_CANCEL -> {
                    resultEmitter?.safeOnError(LoginException.CancelException())
                }

                else -> {
                    val message = resultBundle?.get("reason") as? String
                    resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException(message ?: "invalid result"))
                }
            }

            // Destroy local broad receiver
            broadCastManager.unRegisterReceiver()
        }
    }

    private fun getAppleAuthUrl(): String? {
        val xdConfig = XDConfigManager.getInstance().xdConfig

        // The callback path is appended to the region's host. When config is null this stays null,
        // but the empty service id below returns first, so a null redirect never reaches the
        // encoder.
        val redirectUrl = xdConfig?.let {
            getHost(it.getRegionType()) + "/api/login/v1/apple/web/callback"
        }

        val appleServiceId = xdConfig?.appleConfig?.serviceId.let {
            if (it.isNullOrEmpty()) {
                ""
            } else {
                it
            }
        }

        if (appleServiceId.isEmpty()) {
            XDLogger.e("getAppleAuthUrl error, appleServiceId is empty")
            return null
        }

        // URLEncoder turns spaces into plus signs, so response_type is sent as code+id_token and
        // scope as name+email.
        return try {
            "https://appleid.apple.com/auth/authorize?client_id=${URLEncoder.encode(appleServiceId, "utf-8")}&redirect_uri=${URLEncoder.encode(redirectUrl, "utf-8")}&response_type=${URLEncoder.encode("code id_token", "utf-8")}&response_mode=form_post&scope=${URLEncoder.encode("name email", "utf-8")}"
        } catch (e: UnsupportedEncodingException) {
            XDLogger.e("getAppleAuthUrl error, $e")
            null
        }
    }

    /**
     * The CN region picks the CN redirect host and every other region picks the global one, each
     * passed through HostManager.getReplacedHost.
     */
    private fun getHost(regionType: RegionType): String {
        return if (regionType == RegionType.CN) {
            HostManager.getReplacedHost(CN_REDIRECT_URI_HOST)
        } else {
            HostManager.getReplacedHost(GLOBAL_REDIRECT_URI_HOST)
        }
    }
}
