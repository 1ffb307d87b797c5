/*
 * Runs an account login for a chosen entry type and reports either the final user or an error
 * through the optional callback given at construction. Email, and phone outside the CN region, go
 * through an OTP task. Steam, Apple and TapTap go through an AuthFragment, and the union token it
 * returns is exchanged in unionLogin. Both paths then fetch user info on the io scheduler and
 * deliver the result on the main thread. A success saves the user globally and runs a payment
 * refund check before onLoginSuccess does its reporting, starts a silent token refresh and invokes
 * the callback; errors are sorted by business code into dialogs, a user-info retry, or
 * onLoginFailed.
 */
package com.xd.intl.account.v2.model

import android.app.Activity
import android.os.Build
import com.tds.common.isc.IscException
import com.tds.common.isc.IscServiceManager
import com.xd.intl.account.utils.AccountApiManager
import com.xd.intl.account.utils.ErrorHandler
import com.xd.intl.account.utils.LoginEntriesHelper
import com.xd.intl.account.utils.UserManager
import com.xd.intl.account.v2.base.OtpTask
import com.xd.intl.account.v2.domain.LoginTaskFactory
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.account.v2.domain.otp.OtpLoginImpl
import com.xd.intl.account.v2.ui.AuthFragment
import com.xd.intl.account.v2.ui.otp.EmailOtpType
import com.xd.intl.account.v2.ui.otp.PhoneOtpType
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.net.convert2XDGError
import com.xd.intl.common.tracker.ads.ADsSdkHelper
import com.xd.intl.common.tracker.aliyun.CloudLogHelper
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.utils.AgreementManager
import com.xd.intl.common.utils.TapSDKHelper
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.TDSToastManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection

/**
 * Description : Only focus on the business logic of login
 */
class LoginModel @JvmOverloads constructor(private val loginCallback: Callback<XDGUser>? = null) {

    /**
     * Dispatches by entry type. PHONE in the CN region is rejected with code 4098, and so is any
     * type not listed here; each rejection goes through onLoginFailed, so the callback still
     * receives an error.
     */
    fun loginByType(activity: Activity?, loginType: LoginEntryType) {
        when (loginType) {
            LoginEntryType.EMAIL -> {
                processOtpLogin(activity, loginType)
            }
            LoginEntryType.PHONE -> {
                if (!XDConfigManager.getInstance().isRegionTypeCN) {
                    processOtpLogin(activity, loginType)
                } else {
                    XDLogger.w("unsupported LoginType: ${loginType.name}")
                    onLoginFailed(activity, XDGError(4098, "unsupported LoginType: ${loginType.name}"))
                }
            }
            LoginEntryType.STEAM, LoginEntryType.APPLE, LoginEntryType.TAP_TAP -> {
                processAuthLogin(activity, loginType)
            }
            else -> {
                XDLogger.w("unsupported LoginType: ${loginType.name}")
                onLoginFailed(activity, XDGError(4098, "unsupported LoginType: ${loginType.name}"))
            }
        }
    }

    /**
     * auth login, such as TapTap/Steam/Apple
     */
    private fun processAuthLogin(activity: Activity?, loginType: LoginEntryType) {
        // If createAuthTask throws for a type it cannot build, the exception message becomes a
        // 4098 error, and the early return keeps the fragment from being added.
        val authTask = kotlin.runCatching { LoginTaskFactory.createAuthTask(loginType) }
            .getOrElse {
                onLoginFailed(activity, XDGError(4098, it.message))
                return
            }
        // With a null activity or fragment manager, nothing is added and this method fires no
        // callback.
        activity?.fragmentManager?.beginTransaction()?.let { transaction ->
            val authFragment = AuthFragment.newInstance(authTask, object : AuthFragment.AuthCallback {
                override fun onAuthSuccess(unionToken: UnionToken) {
                    unionLogin(activity, unionToken)
                }

                override fun onAuthFailed(xdgError: XDGError) {
                    onLoginFailed(activity, xdgError)
                }
            })
            transaction.add(authFragment, "AuthFragment")
            // commitNowAllowingStateLoss exists only from API 24 and attaches the fragment
            // synchronously; older versions queue the transaction instead. Both variants tolerate
            // committing after the state has been saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                transaction.commitNowAllowingStateLoss()
            } else {
                transaction.commitAllowingStateLoss()
            }
            LoginLogger.getInstance().login2Authorize()
        }
    }

    /**
     * otp login, such as phone/email
     *
     */
    private fun processOtpLogin(activity: Activity?, loginType: LoginEntryType) {
        // A null activity skips the OTP flow without any callback.
        activity?.let {
            // The OTP task emits an access token, then flatMap chains the user-info request.
            // fetchUser takes no argument, so the emitted token is not passed on.
            getOtpLoginTask(loginType)
                .process(activity)
                .flatMap {
                    fetchUser(activity)
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<XDGUser>() {
                    override fun onRequestSuccess(data: XDGUser) {
                        handleLoginSuccessResult(activity, data)
                    }

                    override fun onRequestFailure(networkError: NetworkError) {
                        handleLoginErrorResult(activity, networkError)
                    }
                })
        }
    }

    /**
     * get corresponding task according to login type
     */
    private fun getOtpLoginTask(loginType: LoginEntryType): OtpTask<XDAccessToken> {
        // Only PHONE and EMAIL have an OTP task. loginByType routes only those two types here, so
        // the throwing branch is not reached from it.
        return when (loginType) {
            LoginEntryType.PHONE -> OtpLoginImpl(PhoneOtpType.Login)
            LoginEntryType.EMAIL -> OtpLoginImpl(EmailOtpType.Login)
            else -> throw IllegalArgumentException("unsupported login type: ${loginType.name}")
        }
    }

    /**
     * union login
     */
    internal fun unionLogin(activity: Activity?, unionToken: UnionToken) {
        // Shows loading on subscription and exchanges the union token. On success it fetches the
        // user and finishes through the same success and error handlers as the OTP path.
        AccountApiManager.unionLogin(unionToken).doOnSubscribe {
            TDSToastManager.instance().showLoading(activity)
        }.flatMap {
            fetchUser(activity)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<XDGUser>() {
                override fun onRequestSuccess(data: XDGUser) {
                    handleLoginSuccessResult(activity, data)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleLoginErrorResult(activity, networkError)
                }
            })
    }

    /**
     * Wraps the user-info response in an XDGUser. Loading is shown again on subscription, so the
     * union path calls showLoading twice before the success or error handler dismisses it.
     */
    private fun fetchUser(activity: Activity?): Single<XDGUser> {
        return AccountApiManager.getUserInfo()
            .doOnSubscribe {
                TDSToastManager.instance().showLoading(activity)
            }.flatMap {
                Single.just(XDGUser(it))
            }
    }

    private fun refreshTokenInBackground() {
        // Fire-and-forget: the subscription is not kept, and both the result and any failure are
        // ignored.
        AccountApiManager.refreshToken().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<Any>() {
                // the token is refreshed silently, the result is not needed here
                override fun onRequestSuccess(data: Any) {
                }

                override fun onRequestFailure(networkError: NetworkError) {
                }
            })
    }

    /**
     * Reaches the payment module by service and method name through IscServiceManager.
     * onLoginSuccess runs once the callback arrives, whatever it reports, and also when the call
     * throws IscException, so the refund check's outcome does not decide whether login completes.
     */
    private fun checkRefundStatusBeforeLoginSuccess(activity: Activity?, xdgUser: XDGUser) {
        try {
            IscServiceManager.service("XDPayment").method<Any>("checkRefundStatusWithUI")
                .call(object : Callback<Boolean> {
                    override fun onCallback(t: Boolean?, xdgError: XDGError?) {
                        onLoginSuccess(activity, xdgUser)
                    }
                })
        } catch (e: IscException) {
            XDLogger.e("checkRefundStatusBeforeLoginSuccess failed: ${e.message}")
            onLoginSuccess(activity, xdgUser)
        }
    }

    /**
     * Runs only outside the CN region; a failing call is only logged.
     */
    private fun checkIncompleteTransaction4Upload() {
        if (!XDConfigManager.getInstance().isRegionTypeCN) {
            try {
                IscServiceManager.service("XDPayment").method<Any>("checkIncompleteTransaction4Upload").call()
                XDLogger.i("checkIncompleteTransaction4Upload call success")
            } catch (e: IscException) {
                XDLogger.e("checkIncompleteTransaction4Upload call failed: ${e.message}")
            }
        }
    }

    // <editor-fold desc="data handle">
    internal fun handleLoginSuccessResult(activity: Activity?, resultUser: XDGUser) {
        // The token is copied from the global store rather than taken from the user-info response.
        resultUser.accessToken = GlobalUserStore.getCurrentAccessToken()
        // CloudLogHelper.tempLoginType names the entry that was used. If the lookup throws or
        // yields DEFAULT, loginType and loginTypeEntryName keep the values that came from the
        // response.
        kotlin.runCatching {
            LoginEntriesHelper.getLoginEntryTypeByName(CloudLogHelper.tempLoginType)
        }.onSuccess {
            if (it != LoginEntryType.DEFAULT) {
                resultUser.loginType = it.type
                resultUser.loginTypeEntryName = it.name
            }
        }
        // The user is saved before the refund check, so the stored user is in place when
        // onLoginSuccess and the callback run.
        GlobalUserStore.saveXDUser(resultUser)

        checkRefundStatusBeforeLoginSuccess(activity, resultUser)
    }

    /**
     * handle errors returned from login requests
     */
    internal fun handleLoginErrorResult(activity: Activity?, networkError: NetworkError) {
        // Loading is dismissed first because every branch below either opens a dialog or ends the
        // flow.
        TDSToastManager.instance().dismiss()
        when (networkError.bizCode) {
            // Account-state codes are passed to ErrorHandler. Only the second lambda reports
            // failure; the first does nothing in this class.
            40021, 40901, 40902 -> {
                ErrorHandler.handleAccountError(activity, networkError, {
                }, {
                    onLoginFailed(activity, convert2XDGError(networkError))
                })
            }
            // For 40311, the first lambda fails the login, and the second fetches the user again
            // and repeats the success path. A retry that fails again reports failure directly,
            // without going back through this handler.
            40311 -> {
                ErrorHandler.handleCancellationCoolingOffPeriodError(activity, networkError, {
                    onLoginFailed(activity, convert2XDGError(networkError))
                }, {
                    fetchUser(activity).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : NetworkObserver<XDGUser>() {
                            override fun onRequestSuccess(data: XDGUser) {
                                handleLoginSuccessResult(activity, data)
                            }

                            override fun onRequestFailure(error: NetworkError) {
                                onLoginFailed(activity, convert2XDGError(error))
                            }
                        })
                })
            }
            // Same retry pattern for 40312, except that ErrorHandler receives the error's data map
            // instead of the whole error.
            40312 -> {
                ErrorHandler.handleUnrealNameError(activity, networkError.errorDataMap, {
                    onLoginFailed(activity, convert2XDGError(networkError))
                }, {
                    fetchUser(activity).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : NetworkObserver<XDGUser>() {
                            override fun onRequestSuccess(data: XDGUser) {
                                handleLoginSuccessResult(activity, data)
                            }

                            override fun onRequestFailure(error: NetworkError) {
                                onLoginFailed(activity, convert2XDGError(error))
                            }
                        })
                })
            }
            else -> {
                // A bizCode outside the cases above with HTTP 401 becomes XDGError 4101
                // "XD_TOKEN_EXPIRED", which onLoginFailed treats as a logout case. Any other error
                // is converted as is.
                if (HttpURLConnection.HTTP_UNAUTHORIZED == networkError.httpCode) {
                    onLoginFailed(activity, XDGError(4101, "XD_TOKEN_EXPIRED"))
                } else {
                    onLoginFailed(activity, convert2XDGError(networkError))
                }
            }
        }
    }

    /**
     * Side effects run in a fixed order: dismiss loading, upload the payment check, log the ad
     * event, upload agreement confirmation only when the id is non-null, and start the token
     * refresh. isUserLogin is set just before the callback receives the user.
     */
    private fun onLoginSuccess(activity: Activity?, resultUser: XDGUser) {
        TDSToastManager.instance().dismiss()
        checkIncompleteTransaction4Upload()
        ADsSdkHelper.logRegisterLoginEventWithUniqueID(resultUser.id, resultUser.loginTypeEntryName)
        resultUser.id?.let { AgreementManager.getInstance().uploadAgreementConfirm(it) }
        ADsSdkHelper.checkNeedReportEvents()
        // Login success is logged only when TapSDKHelper reports that the TDS user class is
        // present.
        if(TapSDKHelper.hasTDSUserClz()) LoginLogger.getInstance().loginSuccess()
        refreshTokenInBackground()
        UserManager.getInstance().isUserLogin = true
        loginCallback?.onCallback(resultUser, null)
    }

    /**
     * Codes 4101, 40311 and 40312 log the user out, using the error message or "unknown error"
     * when it is null. The callback then receives a null user and the error.
     */
    internal fun onLoginFailed(activity: Activity?, xdgError: XDGError) {
        when(xdgError.code){
            4101,
            40311,
            40312->{
                UserManager.getInstance().logout(activity, xdgError.message ?: "unknown error")
            }
        }
        if(TapSDKHelper.hasTDSUserClz()){
            // Logs detailDebugMsg when it is non-empty; a null or empty value falls back to
            // message.
            LoginLogger.getInstance().loginFailed(xdgError.detailDebugMsg.takeIf { it?.isNotEmpty() == true } ?: xdgError.message)
        }
        loginCallback?.onCallback(null, xdgError)
    }
    //</editor-fold>
}
