/*
 * Runs Steam sign-in as an RxJava Single: on subscription it builds the auth URL for the region,
 * tags it with a random state value, opens SteamAuthActivity and waits for a local broadcast with
 * the result. The receiver is registered on each subscription with that state value. It compares
 * the value with the state the broadcast returns, so only a reply carrying the same value can
 * succeed. Results reach the subscriber through the shared resultEmitter field.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.SteamUnionToken
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.third.login.ui.BaseAuthActivity
import com.xd.third.login.ui.SteamAuthActivity
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.net.HostManager
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.Locale
import java.util.UUID

class SteamAuthImpl : AuthTask {
    companion object {
        private const val CN_STEAM_AUTH_HOST = "https://auth-cn.example"
        private const val GLOBAL_STEAM_AUTH_HOST = "https://auth-global.example"
    }

    /**
     * Overwritten by each subscription; the receiver completes whichever emitter was stored last.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    override fun authorize(fragment: Fragment): Single<UnionToken> {
        return Single.create<UnionToken> {
            resultEmitter = it

            val authUrl = getSteamAuthUrl()
            val parsedUrl = try {
                Uri.parse(authUrl)
            } catch (e: Exception) {
                it.onError(LoginException.ThirdPartyAuthException("parse steam authorization url error, please check."))
                return@create
            }
            // A new UUID is made for each attempt; a broadcast whose state differs fails with
            // "state is not match" instead of yielding a token.
            val randomStateSign = UUID.randomUUID().toString()

            // Registered before the activity starts, so the reply cannot arrive ahead of the
            // listener.
            listenAuthResult(randomStateSign)

            val urlBuilder = parsedUrl.buildUpon()
            val xdConfig = XDConfigManager.getInstance().xdConfig
            // client_id and app_id are added only when config is present, while the remaining
            // three parameters are always appended, giving for example
            // ...?client_id=c&app_id=a&auth_type=...&state=<uuid>&callback_url=<callback>.
            if (xdConfig != null) {
                urlBuilder.appendQueryParameter("client_id", xdConfig.clientId)
                urlBuilder.appendQueryParameter("app_id", xdConfig.appId)
            }
            // Locale.US keeps the lowercase conversion the same whatever the device language.
            urlBuilder.appendQueryParameter("auth_type", LoginEntryType.STEAM.getName().lowercase(Locale.US))
            urlBuilder.appendQueryParameter("state", randomStateSign)
            urlBuilder.appendQueryParameter("callback_url", SteamAuthActivity.STEAM_AUTH_CALLBACK_URL)

            val result = urlBuilder.build().toString()
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("Steam authorization url: $result")
            }

            val activity = fragment.activity
            if (activity != null) {
                val intent = Intent(activity, SteamAuthActivity::class.java)
                intent.putExtra(BaseAuthActivity.EXTRA_BUNDLE_URL, result)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Empty: the result comes back through the broadcast receiver rather than an activity result.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun listenAuthResult(randomStateSignature: String) {
        // Listen Steam login result by local broad receiver
        val broadCastManager = SimpleLocalBroadcastManager.getBroadCastManager(SteamAuthActivity.STEAM_AUTH_BROADCAST_NAME)
        broadCastManager.unRegisterReceiver()
        // The receiver unregisters itself before handling the result, so each registration handles
        // at most one broadcast.
        broadCastManager.registerReceiver { resultCode, resultBundle ->

            // Destroy local broad receiver
            broadCastManager.unRegisterReceiver()

            when (resultCode) {
                BaseAuthActivity.ACTION_WEB_AUTH_SUCCESS -> {
                    // Success requires a bundle, a matching state and a non-empty token, checked
                    // in that order; the first failure becomes a ThirdPartyAuthException.
                    if (resultBundle == null) {
                        resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException("Steam login params is empty."))
                    } else {
                        try {
                            val state = resultBundle[SteamAuthActivity.KEY_STATE] as? String
                            if (randomStateSignature != state) {
                                resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException("Steam login state is not match."))
                            } else {
                                val token = resultBundle[SteamAuthActivity.KEY_TOKEN] as? String
                                if (token.isNullOrEmpty()) {
                                    resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException("Steam login token is empty."))
                                } else {
                                    // grantType is optional and is passed through as null when it
                                    // is absent or not a String.
                                    resultEmitter?.safeOnSuccess(SteamUnionToken(token = token, grantType = resultBundle[SteamAuthActivity.KEY_GRANT_TYPE] as? String))
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception while reading the bundle is turned into an auth error
                            // that carries its message.
                            resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException("Steam login on receive error: ${e.message}"))
                        }
                    }
                }
                // A cancel by the user; other codes fail with the optional "reason" text.
                BaseAuthActivity.ACTION_WEB_AUTH_CANCEL -> resultEmitter?.safeOnError(LoginException.CancelException())
                else -> {
                    val message = resultBundle?.get("reason") as? String
                    resultEmitter?.safeOnError(LoginException.ThirdPartyAuthException(message ?: "invalid result"))
                }
            }
        }
    }

    /**
     * The CN region chooses the CN host and any other region the global one; the value goes
     * through HostManager.getReplacedHost before it is used as the URL base.
     */
    private fun getSteamAuthUrl(): String {
        return if (XDConfigManager.getInstance().isRegionTypeCN()) {
            HostManager.getReplacedHost(CN_STEAM_AUTH_HOST)
        } else {
            HostManager.getReplacedHost(GLOBAL_STEAM_AUTH_HOST)
        }
    }
}
