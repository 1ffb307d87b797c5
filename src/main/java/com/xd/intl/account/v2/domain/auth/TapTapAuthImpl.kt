/*
 * Runs the TapTap login as an Rx Single that yields a UnionToken. authorize stores the Single's
 * emitter, turns pre-approval off, prepares the CN-only fallback, then registers a result callback
 * and starts the Tap SDK login. The result callback completes that stored emitter with a
 * TapUnionToken or a LoginException, then calls releaseTapLogin to remove the global callbacks and
 * reset pre-approval. The fallback asks the ISC service "XDThirdLoginCN" for a one-key token and
 * hands the token, switch type or error text through continueWebLogin to TapPhoneLoginManager's
 * phoneLoginCallback2.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent

import com.taptap.sdk.AccessToken
import com.taptap.sdk.AccountGlobalError
import com.taptap.sdk.LoginManager
import com.taptap.sdk.TapLoginHelper
import com.taptap.sdk.TapPhoneLoginManager
import com.tds.common.isc.IscException
import com.tds.common.isc.IscServiceManager
import com.tds.common.utils.TapGameUtil
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.callback.SwitchType
import com.xd.intl.account.utils.TapOneKeySignInHelper
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.TapUnionToken
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.utils.safeOnError
import com.xd.intl.common.utils.safeOnSuccess

import io.reactivex.Single
import io.reactivex.SingleEmitter

class TapTapAuthImpl : AuthTask {

    /**
     * Emitter of the latest authorize subscription; the login callbacks read it later, so each new
     * authorize replaces the one they complete.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    override fun authorize(fragment: Fragment): Single<UnionToken> {
        // Nothing is emitted inside create; the Single completes only from the callback built by
        // generateTapLoginResultCallback, and stays pending if fragment.activity is null.
        return Single.create {
            resultEmitter = it
            // This flow never runs pre-approved; releaseTapLogin sets the same value again once an
            // outcome arrives.
            LoginManager.getInstance().isPreApproved = false
            fragment.activity?.let { activity ->
                //国内版注册阿里一键登录兜底回调
                registerAliAuthFallbackLoginCallback(activity)
                //国内版未安装tap时，清除tap web授权cookie
                clearTapWebAuthCookie(activity)
                // The callback is registered before the login starts so that no result is missed.
                TapLoginHelper.registerLoginCallback(generateTapLoginResultCallback())
                TapLoginHelper.startTapLogin(activity, *(TapOneKeySignInHelper.getXDConfigTapPermissionList()))
            }
        }
    }

    private fun clearTapWebAuthCookie(context: Context) {
        if (XDConfigManager.getInstance().isRegionTypeCN() && !TapGameUtil.isTapTapInstalled(context)) {
            TapOneKeySignInHelper.clearTapWebAuthCookie()
        }
    }

    /**
     * The fallback is registered only in the CN region and only when the ISC service reports its
     * environment available; an IscException just logs and leaves isEnvAvailable false.
     */
    private fun registerAliAuthFallbackLoginCallback(activity: Activity) {
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            var isEnvAvailable = false
            try {
                val result = IscServiceManager.service("XDThirdLoginCN").method<Any>("isEnvAvailable")
                    .call()
                // Only IscException is caught here, and the cast expects the service to return a
                // Boolean.
                isEnvAvailable = result as Boolean
            } catch (e: IscException) {
                XDLogger.w("get ali phone auth current process available error: $e")
            }
            if (isEnvAvailable) {
                // The Tap SDK passes the permissions it requested, and they are forwarded to the
                // one-key sign-in.
                TapPhoneLoginManager.getInstance().registerClientLoginCallback2 { permissions ->
                    startAliAuthFallbackLogin(activity, permissions)
                }
            }
        }
    }

    /**
     * Each outcome returns early with only a log line if the emitter is already disposed;
     * otherwise it emits exactly once and then calls releaseTapLogin.
     */
    private fun generateTapLoginResultCallback(): TapLoginHelper.TapLoginResultCallback {
        return object : TapLoginHelper.TapLoginResultCallback {
            override fun onLoginSuccess(tapAccessToken: AccessToken?) {
                if (resultEmitter?.isDisposed == true) {
                    XDLogger.w("OtpLogin emitter is disposed")
                    return
                }
                // A null access token still succeeds, with null kid and mac_key and an empty scope
                // string.
                resultEmitter?.safeOnSuccess(
                    TapUnionToken(
                        LoginEntryType.TAP_TAP.type,
                        tapAccessToken?.kid,
                        tapAccessToken?.mac_key,
                        joinScopes(tapAccessToken)
                    )
                )
                releaseTapLogin()
            }

            override fun onLoginCancel() {
                if (resultEmitter?.isDisposed == true) {
                    XDLogger.w("OtpLogin emitter is disposed")
                    return
                }
                resultEmitter?.safeOnError(LoginException.CancelException())
                releaseTapLogin()
            }

            override fun onLoginError(accountGlobalError: AccountGlobalError?) {
                if (resultEmitter?.isDisposed == true) {
                    XDLogger.w("OtpLogin emitter is disposed")
                    return
                }
                resultEmitter?.safeOnError(
                    LoginException.ThirdPartyAuthException(accountGlobalError?.toJsonString() ?: "unknown error")
                )
                releaseTapLogin()
            }
        }
    }

    /**
     * Removes both globally registered callbacks and clears pre-approval, so the next login starts
     * without stale handlers.
     */
    private fun releaseTapLogin() {
        TapLoginHelper.unregisterLoginCallback()
        TapPhoneLoginManager.getInstance().removeClientLoginCallback()
        LoginManager.getInstance().isPreApproved = false
    }

    /**
     * Joins the scopes with commas and no trailing comma: for example, {"public_profile",
     * "friends"} becomes "public_profile,friends", while a null token or an empty set gives "".
     */
    private fun joinScopes(accessToken: AccessToken?): String {
        return buildString {
            accessToken?.scopeSet?.takeIf { it.isNotEmpty() }?.forEachIndexed { index, s ->
                append(s)
                if (index != accessToken.scopeSet.size - 1) {
                    append(",")
                }
            }
        }
    }

    private fun startAliAuthFallbackLogin(activity: Activity, permissions: Array<out String>) {
        try {
            val service = IscServiceManager.service("XDThirdLoginCN")
            service.method<Unit>("startAliOneKeySignIn")
                .call(activity, permissions, object : IGetOneKeySignInTokenCallback {

                    override fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?) {
                        // It forwards the permissions captured from the outer fallback callback,
                        // not the permissionsArray returned by the service.
                        continueWebLogin(token, null, extras, permissions)
                    }

                    override fun onLoginCancel() {
                        // The user cancelled the one-key sign-in, so the Tap phone login flow is
                        // told to cancel as well.
                        TapPhoneLoginManager.getInstance().phoneLoginCallback2?.cancelLogin()
                    }

                    override fun onLoginSwitch(switchType: SwitchType) {
                        // A switch request carries no token, so it takes the failure branch of
                        // continueWebLogin.
                        continueWebLogin(null, switchType, null, null)
                    }
                })
        } catch (e: IscException) {
            val msg = "get ali phone auth token error: $e"
            XDLogger.w(msg)
            // If the ISC call fails, the error text becomes extras with no token and no switch
            // type, which is logged as "sso_fail".
            continueWebLogin(null, null, msg, null)
        }
    }

    private fun continueWebLogin(
        token: String?,
        switchType: SwitchType?,
        extras: String?,
        permissions: Array<out String>?
    ) {
        if (EnvHelper.isLogDebuggable()) {
            // The token is masked as "***" whenever it is non-null, so it never reaches the log.
            XDLogger.i("onTokenResult: ${token?.let { "***" }}, onLoginSwitch: $switchType, extras: $extras, permissions: ${permissions?.contentToString()}")
        }
        // An empty token counts as a failure, just like null.
        if (token.isNullOrEmpty()) {
            /* 兜底登录失败 switchType 判断 */
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.let { callback ->
                LoginLogger.getInstance().continueTapTapWebLoginPage(
                    when (switchType) {
                        is SwitchType.Switch2Phone -> "sso_phone"
                        is SwitchType.Switch2Email -> "sso_email"
                        else -> "sso_fail"
                    }, extras
                )
                // If phoneLoginCallback2 is null, nothing is logged and the web login does not
                // continue.
                callback.continueWebLogin(null, switchType?.type, *(permissions ?: emptyArray()))
            }
        } else {
            /* 兜底登录成功 */
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.let { callback ->
                LoginLogger.getInstance().continueTapTapWebLoginPage("sso_success", extras)
                callback.continueWebLogin(token, switchType?.type, *(permissions ?: emptyArray()))
            }
        }
    }

    /**
     * Does nothing here; results arrive only through the callbacks registered in authorize.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
