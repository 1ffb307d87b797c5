/*
 * Drives account binding for the current user. bindByType rejects DEFAULT and GUEST, checks
 * network and login, then sends EMAIL (and PHONE outside the CN region) to an OTP task, and
 * TAP_TAP, STEAM and APPLE to an AuthFragment whose token goes through unionBind. Both paths end
 * in handleBindResultSuccess or handleBindResultFailed, which report through the optional
 * XDGBindResultCallback. A successful bind also updates the stored user's boundAccounts. Network
 * work is subscribed on the io scheduler and observed on the main thread.
 */
package com.xd.intl.account.v2.model

import android.app.Activity
import android.content.Context
import android.os.Build
import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.utils.AccountApiManager
import com.xd.intl.account.utils.LoginEntriesHelper
import com.xd.intl.account.v2.base.OtpTask
import com.xd.intl.account.v2.domain.LoginTaskFactory
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.account.v2.domain.otp.OtpLoginImpl
import com.xd.intl.account.v2.ui.AuthFragment
import com.xd.intl.account.v2.ui.otp.EmailOtpType
import com.xd.intl.account.v2.ui.otp.PhoneOtpType
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.XDGBindResultCallback
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.net.convert2XDGError
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.NetworkUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.TDSToastManager
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The callback may be null; then failures are only logged and successes are dropped.
 */
internal class BindModel(private val callback: XDGBindResultCallback? = null) {

    /**
     * Each validation failure is reported through onBindFailed before the early return.
     */
    fun bindByType(activity: Activity?, bindType: LoginEntryType) {
        if (!validateBindType(bindType)) return

        // 检查网络和用户状态
        if (!validateStatus(activity)) return

        when {
            // PHONE takes the OTP path only outside the CN region; in CN it reaches the else
            // branch and fails with 4098.
            LoginEntryType.EMAIL == bindType || (LoginEntryType.PHONE == bindType && !XDConfigManager.getInstance().isRegionTypeCN) -> {
                processOtpBind(activity, bindType)
            }
            LoginEntryType.TAP_TAP == bindType || LoginEntryType.STEAM == bindType || LoginEntryType.APPLE == bindType ->{
                processAuthBind(activity, bindType)
            }
            else -> {
                XDLogger.w("Unsupported bind type: ${bindType.getName()}")
                onBindFailed(XDGError(4098, "Unsupported bind type: ${bindType.getName()}"))
            }
        }
    }

    /**
     * 校验绑定类型
     */
    private fun validateBindType(bindType: LoginEntryType): Boolean {
        // DEFAULT and GUEST both fail with code 9999; every other type passes here and is narrowed
        // further in bindByType.
        return when (bindType) {
            LoginEntryType.DEFAULT -> {
                onBindFailed(XDGError(9999, "can't bind Default type."))
                false
            }

            LoginEntryType.GUEST -> {
                onBindFailed(XDGError(9999, "Guest is not supported to bind."))
                false
            }
            else -> true
        }
    }

    /**
     * 校验网络和用户状态
     */
    private fun validateStatus(activity: Activity?): Boolean {
        // Network is checked before the user, so a caller who is both offline and logged out gets
        // 4100 rather than 4098.
        val context: Context? = activity
        if (!NetworkUtils.isNetworkAvailable(context)) {
            onBindFailed(XDGError(4100, Res.getStringValue(context, "tds_network_error_safe_retry")))
            return false
        }
        if (GlobalUserStore.getCurrentXDUser() == null) {
            onBindFailed(XDGError(4098, "Please Login First."))
            return false
        }
        return true
    }

    /**
     * 处理 Otp 绑定
     */
    private fun processOtpBind(activity: Activity?, bindType: LoginEntryType) {
        // With a null activity this returns without calling the callback, so no result is
        // reported.
        if (activity == null) return

        // getOtpBindTask throws for types other than EMAIL and PHONE, but bindByType only routes
        // those two here.
        getOtpBindTask(bindType).process(activity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BindStatusBean> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(t: BindStatusBean) {
                    handleBindResultSuccess(bindType, t)
                }

                override fun onError(e: Throwable) {
                    handleBindResultFailed(e)
                }
            })
    }

    /**
     * 处理授权绑定
     */
    private fun processAuthBind(activity: Activity?, bindType: LoginEntryType) {
        // runCatching covers only task creation; a failure there becomes a 4098 error carrying the
        // exception message.
        runCatching {
            LoginTaskFactory.createAuthTask(bindType)
        }.onSuccess { task ->
            activity?.fragmentManager
                ?.let { fm ->
                    fm.beginTransaction()
                        ?.let { fragmentTransaction ->
                            val authFragment = AuthFragment.newInstance(task, object : AuthFragment.AuthCallback {
                                override fun onAuthSuccess(unionToken: UnionToken) {
                                    unionBind(activity, unionToken, bindType)
                                }

                                override fun onAuthFailed(throwable: Throwable) {
                                    handleBindResultFailed(throwable)
                                }
                            })
                            // The fragment is added by tag with no container view; its callback
                            // passes a UnionToken to unionBind or a Throwable to
                            // handleBindResultFailed.
                            fragmentTransaction.add(authFragment, "AuthFragment")
                            // From API 24 the commit runs synchronously, so the fragment is
                            // attached at once; older versions queue it. Both variants allow state
                            // loss, so committing after the activity saved its state does not
                            // throw.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fragmentTransaction.commitNowAllowingStateLoss()
                            } else {
                                fragmentTransaction.commitAllowingStateLoss()
                            }
                            // Logged only when a transaction was obtained; if the activity or its
                            // fragmentManager is null, no fragment is added and no result is
                            // reported.
                            LoginLogger.getInstance().login2Authorize()
                        }
                }
        }.onFailure {
            onBindFailed(XDGError(4098, it.message))
        }
    }

    /**
     * 获取 Otp 绑定任务
     */
    private fun getOtpBindTask(bindType: LoginEntryType): OtpTask<BindStatusBean> {
        // Only EMAIL and PHONE map to OTP tasks, each with its Binding variant; any other type
        // throws IllegalArgumentException.
        return when (bindType) {
            LoginEntryType.EMAIL -> OtpLoginImpl(EmailOtpType.Binding)
            LoginEntryType.PHONE -> OtpLoginImpl(PhoneOtpType.Binding)
            else -> throw IllegalArgumentException("Invalid Otp bind type.")
        }
    }

    /**
     * Sends the token from a finished authorization to the server. A loading toast shows on
     * subscribe, and doFinally dismisses it on success, error or disposal.
     */
    internal fun unionBind(
        activity: Activity?,
        unionToken: UnionToken,
        bindType: LoginEntryType
    ) {
        AccountApiManager.unionBind(unionToken)
            .doOnSubscribe { TDSToastManager.instance().showLoading(activity) }
            .doFinally { TDSToastManager.instance().dismiss() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    handleBindResultSuccess(bindType, data)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // Request failures go through handleBindResultFailed, which rechecks
                    // connectivity before converting the NetworkError.
                    handleBindResultFailed(networkError)
                }
            })
    }

    private fun handleBindResultSuccess(
        bindType: LoginEntryType,
        bindStatusBean: BindStatusBean
    ) {
        // isStatus false means the server answered but did not bind; the error text is formatted
        // with the entry's name.
        if (bindStatusBean.isStatus) {
            updateUserInfo(bindType)
            onBindSuccess()
        } else {
            // When the type is -100 the lookup is skipped, and an unknown type falls back through
            // the null check; both give an empty name.
            val name = if (-100 != bindType.type) {
                LoginEntriesHelper.getLoginEntryTypeByType(bindType.type)?.getName()?: ""
            } else {
                ""
            }
            onBindFailed(XDGError(4098,
                Res.getStringValue(LifeUtil.getApp(), "tds_bind_error_reason_format", name)))
        }
    }

    /**
     * Checks run in order: cancellation gives 4099, then no connection gives 4100 even for a
     * NetworkError, then NetworkError conversion, then a generic 4098. For example, a NetworkError
     * raised while offline is reported as 4100.
     */
    internal fun handleBindResultFailed(throwable: Throwable) {
        val application = LifeUtil.getApp()
        when{
            throwable is LoginException.CancelException -> {
                onBindFailed(XDGError(4099, Res.getStringValue(application, "tds_cancel_bind")))
            }
            !NetworkUtils.isNetworkAvailable(application) -> {
                onBindFailed(XDGError(4100, Res.getStringValue(application, "tds_network_error_safe_retry")))
            }
            throwable is NetworkError -> {
                onBindFailed(convert2XDGError(throwable))
            }
            else -> {
                onBindFailed(XDGError(4098, throwable.message))
            }
        }
    }

    private fun updateUserInfo(bindType: LoginEntryType) {
        // Updates only when a user exists and already has a non-empty boundAccounts list; a null
        // or empty list is left unchanged.
        GlobalUserStore.getCurrentXDUser()?.let { user ->
            val boundAccounts: MutableList<String>? = user.boundAccounts?.takeIf { it.isNotEmpty() }
            boundAccounts?.let {
                val bindTypeString = if (-100 != bindType.type) {
                    LoginEntriesHelper.getLoginEntryTypeByType(bindType.type)?.getName()?: ""
                } else {
                    ""
                }


                // Returns without saving when the name is already present, compared exactly and
                // case-sensitively.
                if (it.any { t -> bindTypeString == t }) {
                    return
                }
                if (bindTypeString.isNotEmpty()) {
                    // Lowercased with Locale.US so the stored value does not depend on the device
                    // locale; the same list is mutated, reassigned and persisted through
                    // saveXDUser.
                    it.add(bindTypeString.lowercase(Locale.US))
                    user.boundAccounts = it
                    GlobalUserStore.saveXDUser(user)
                }
            }
        }
    }

    /**
     * 绑定成功回调
     */
    private fun onBindSuccess() {
        // Success always carries a null error.
        callback?.onBindResult(true, null)
    }

    /**
     * 绑定失败回调
     */
    private fun onBindFailed(xdgError: XDGError) {
        // Every failure is logged, even when no callback was given.
        XDLogger.e("onBindFailed: ${xdgError.message}")
        callback?.onBindResult(false, xdgError)
    }
}
