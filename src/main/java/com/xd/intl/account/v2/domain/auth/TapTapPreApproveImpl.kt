/*
 * Runs the pre-approved TapTap login as an Rx Single that yields a UnionToken. In the CN region it
 * sets isPreApproved and clears the Tap web cookie. It then either starts login at once, when the
 * app is missing and the one-key environment is available and the fallback is registered, or first
 * shows a confirm dialog. Outside CN it starts login directly. The result callback completes the
 * stored emitter and always calls releaseTapLogin, even when the emitter is disposed. When the
 * one-key fallback ends with no token and no switch type, a TapTapSignInConfirmActivity asks the
 * user before the web login continues or is cancelled.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Activity
import android.app.Fragment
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
import com.xd.intl.account.ui.TapTapSignInConfirmActivity
import com.xd.intl.account.ui.TapTapSignInConfirmDialogFragment
import com.xd.intl.account.utils.TapOneKeySignInHelper
import com.xd.intl.account.utils.TapSignInConfirmManager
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

class TapTapPreApproveImpl : AuthTask {

    /**
     * Emitter of the latest authorize subscription, readable within the module; the callbacks and
     * the confirm dialog complete it.
     */
    internal var resultEmitter: SingleEmitter<UnionToken>? = null

    override fun authorize(fragment: Fragment): Single<UnionToken> {
        // The Single emits only from the login callbacks or from the dialog's cancel, and it stays
        // pending if fragment.activity is null.
        return Single.create {
            resultEmitter = it
            fragment.activity?.let { activity ->
                //预登录下，国内版增加预登录Confirm页面，下发Confirm要求后，调用taptap登录
                if(XDConfigManager.getInstance().isRegionTypeCN()) {
                    //预登录
                    LoginManager.getInstance().isPreApproved = true
                    //清除tap web授权cookie
                    TapOneKeySignInHelper.clearTapWebAuthCookie()
                    //未安装tap使用tap提供的sso页面登录
                    if (!TapGameUtil.isTapTapInstalled(activity) && isAliPhoneAuthEnvAvailable()) {
                        //注册TapSDK-dashboard兜底登录回调
                        if(isAliPhoneAuthEnvAvailable()) {
                            // Routes the SDK's fallback request, with its requested permissions,
                            // to getAliPhoneAuthToken.
                            TapPhoneLoginManager.getInstance().registerClientLoginCallback2 { permissions ->
                                getAliPhoneAuthToken(activity, permissions)
                            }
                        }
                        //启动Tap SDK login页面
                        startTapLogin(activity, TapOneKeySignInHelper.getXDConfigTapPermissionList())
                    } else {
                        // When the app is installed, or one-key sign-in is unavailable, login
                        // waits for the user. Confirm starts the Tap login, while cancel fails the
                        // Single with CancelException and releases.
                        val confirmDialog = TapTapSignInConfirmDialogFragment.newInstance(object : TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener {
                            override fun onConfirm() {
                                startTapLogin(activity, TapOneKeySignInHelper.getXDConfigTapPermissionList())
                            }

                            override fun onCancel() {
                                resultEmitter?.safeOnError(LoginException.CancelException())
                                // release also resets the isPreApproved flag set above.
                                releaseTapLogin()
                            }
                        })
                        if (!confirmDialog.isAdded) {
                            confirmDialog.show(activity.fragmentManager, "TapTapSignInConfirmDialogFragment")
                        }
                    }
                } else {
                    // Outside CN, isPreApproved is left as it was, and no cookie clearing or
                    // fallback happens.
                    startTapLogin(activity, TapOneKeySignInHelper.getXDConfigTapPermissionList())
                }
            }
        }

    }

    /**
     * Registers the result callback before starting, so the result cannot arrive before a handler
     * exists.
     */
    internal fun startTapLogin(activity: Activity, permissionArray: Array<String>) {
        TapLoginHelper.registerLoginCallback(generateTapLoginResultCallback())
        TapLoginHelper.startTapLogin(activity, *(permissionArray))
    }

    /**
     * Returns false on IscException; any other exception, including a failed Boolean cast, is not
     * caught here.
     */
    private fun isAliPhoneAuthEnvAvailable() : Boolean {
        return try {
            val service = IscServiceManager.service("XDThirdLoginCN")
            service.method<Any>("isEnvAvailable")
                .call() as Boolean
        } catch (e: IscException) {
            XDLogger.w("get ali phone auth current process available error: $e")
            false
        }
    }

    /**
     * Every outcome calls releaseTapLogin, including the disposed case, so the global callbacks
     * and pre-approval are cleared even when nobody awaits the result.
     */
    private fun generateTapLoginResultCallback(): TapLoginHelper.TapLoginResultCallback {
        return object : TapLoginHelper.TapLoginResultCallback {
            override fun onLoginSuccess(tapAccessToken: AccessToken?) {
                if (resultEmitter?.isDisposed == true) {
                    XDLogger.w("OtpLogin emitter is disposed")
                    releaseTapLogin()
                    return
                }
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
                    releaseTapLogin()
                    return
                }
                resultEmitter?.safeOnError(LoginException.CancelException())
                releaseTapLogin()
            }

            override fun onLoginError(accountGlobalError: AccountGlobalError?) {
                if (resultEmitter?.isDisposed == true) {
                    XDLogger.w("OtpLogin emitter is disposed")
                    releaseTapLogin()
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
     * Readable within the module so other code can undo the registrations as well. It removes both
     * callbacks and clears pre-approval.
     */
    internal fun releaseTapLogin() {
        TapLoginHelper.unregisterLoginCallback()
        TapPhoneLoginManager.getInstance().removeClientLoginCallback()
        LoginManager.getInstance().isPreApproved = false
    }

    /**
     * Joins the scopes with commas: {"a", "b", "c"} gives "a,b,c"; a null token or an empty set
     * gives "".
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

    private fun getAliPhoneAuthToken(activity: Activity, permissions: Array<out String>) {
        try {
            val service = IscServiceManager.service("XDThirdLoginCN")
            service.method<Unit>("startAliOneKeySignIn")
                    .call(activity, permissions, object : IGetOneKeySignInTokenCallback {

                        override fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?) {
                            // Passes the outer permissions on; the service's permissionsArray is
                            // ignored.
                            continueWebLogin(activity, token, null, extras, permissions)
                        }


                        override fun onLoginCancel() {
                            // A cancel in the one-key UI cancels the Tap phone login as well.
                            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.cancelLogin()
                        }

                        override fun onLoginSwitch(switchType: SwitchType) {
                            continueWebLogin(activity, null, switchType, null, null)
                        }
                    })
        } catch (e: IscException) {
            val msg = "get ali phone auth token error: $e"
            XDLogger.w(msg)
            // An ISC failure gives no token and no switch type, so continueWebLogin shows the
            // confirm activity.
            continueWebLogin(activity, null, null, msg, null)
        }
    }

    private fun continueWebLogin(
        activity: Activity,
        token: String?,
        switchType: SwitchType?,
        extras: String?,
        permissions: Array<out String>?
    ) {
        if (EnvHelper.isLogDebuggable()) {
            // A non-null token is masked as "***" in the debug log.
            XDLogger.i("onTokenResult: ${token?.let { "***" }}, onLoginSwitch: $switchType, extras: $extras, permissions: ${permissions?.contentToString()}")
        }
        /* 兜底登录成功 */
        if (!token.isNullOrEmpty()) {
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.let { callback ->
                LoginLogger.getInstance().continueTapTapWebLoginPage("sso_success", extras)
                callback.continueWebLogin(token, switchType?.type, *(permissions ?: emptyArray()))
            }
        /* 兜底登录失败 switchType 判断 */
        } else {

            /* 无主动兜底登录指令 */
            if(switchType == null) {
                // With no token and no explicit switch, the user is asked through
                // TapTapSignInConfirmActivity. The listener is registered with
                // TapSignInConfirmManager before that activity is started.
                TapSignInConfirmManager.getInstance().registerSignInConfirmListener(object : TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener {
                    override fun onConfirm() {
                        TapPhoneLoginManager.getInstance().phoneLoginCallback2?.let { callback ->
                            LoginLogger.getInstance().continueTapTapWebLoginPage("sso_fail", extras)
                            // This call passes only a null token and a null type, with no
                            // permissions, unlike the other branches.
                            callback.continueWebLogin(null, null)
                        }
                    }

                    override fun onCancel() {
                        // Declining the confirm page cancels the Tap phone login.
                        TapPhoneLoginManager.getInstance().phoneLoginCallback2?.cancelLogin()
                    }
                })
                activity.startActivity(Intent(activity, TapTapSignInConfirmActivity::class.java))
            /* 有主动兜底登录指令 */
            } else {
                // switchType is non-null here. Switch2Phone is logged as "sso_phone", Switch2Email
                // as "sso_email", and any other subtype as "sso_fail".
                TapPhoneLoginManager.getInstance().phoneLoginCallback2?.let { callback ->
                    LoginLogger.getInstance().continueTapTapWebLoginPage(
                        when (switchType) {
                            is SwitchType.Switch2Phone -> "sso_phone"
                            is SwitchType.Switch2Email -> "sso_email"
                            else -> "sso_fail"
                        }, extras
                    )
                    // The switch type's type value tells the web login which page to continue on.
                    callback.continueWebLogin(null, switchType.type, *(permissions ?: emptyArray()))
                }
            }
        }
    }

    /**
     * Does nothing here; the login results arrive through the registered callbacks.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

}
