package com.xd.intl.account.impl

import android.app.Activity
import com.xd.intl.account.entity.LoginEntriesConfig
import com.xd.intl.account.entity.TapSessionToken
import com.xd.intl.account.ui.AccountSafeFragment
import com.xd.intl.account.ui.LoginChooserDialog
import com.xd.intl.account.utils.AccountApiManager
import com.xd.intl.account.utils.UserManager
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.model.BindModel
import com.xd.intl.account.v2.model.LoginModel
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.XDGBindResultCallback
import com.xd.intl.common.callback.XDGUserStatusChangeCallback
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.aliyun.CloudLogHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.WebRequest
import com.xd.intl.web.bean.WebParams
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The account module's work behind XDGAccount: logins run on the top activity through LoginModel,
 * and a successful one is announced to the user status listeners.
 */
object TDSGlobalAccountComponent {

    /** The login chooser with the configured entries; the chosen type logs in as loginByType. */
    fun login(config: LoginEntriesConfig, callback: Callback<XDGUser>) {
        val activity = LifeUtil.getTopActivity()
        if (activity == null) {
            callback.onCallback(null, XDGError(-1, "no activity to show the login on"))
            return
        }
        LoginChooserDialog(activity, config.loginEntries, object : LoginChooserDialog.Listener {
            override fun onLoginEntryChosen(type: LoginEntryType) {
                loginByType(type, callback)
            }

            override fun onCancel() {
                val cancel = LoginException.CancelException()
                callback.onCallback(null, XDGError(cancel.code, cancel.message))
            }
        }).show()
    }

    /**
     * Logs in with the given type. DEFAULT logs in again with the stored account: its token is
     * checked by fetching the user, which then goes through the same success and error handling.
     */
    fun loginByType(type: LoginEntryType, callback: Callback<XDGUser>) {
        val activity = LifeUtil.getTopActivity()
        val loginModel = LoginModel(announcingLogin(callback))
        if (type == LoginEntryType.DEFAULT) {
            val stored = GlobalUserStore.getCurrentXDUser()
            if (stored == null || GlobalUserStore.getCurrentAccessToken() == null) {
                loginModel.onLoginFailed(activity, XDGError(-1, "no stored account to log in with"))
                return
            }
            CloudLogHelper.tempLoginType = stored.loginTypeEntryName.orEmpty()
            AccountApiManager.getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<XDGUser>() {
                    override fun onRequestSuccess(data: XDGUser) {
                        loginModel.handleLoginSuccessResult(activity, XDGUser(data).apply {
                            loginType = stored.loginType
                            loginTypeEntryName = stored.loginTypeEntryName
                        })
                    }

                    override fun onRequestFailure(networkError: NetworkError) {
                        loginModel.handleLoginErrorResult(activity, networkError)
                    }
                })
            return
        }
        CloudLogHelper.tempLoginType = type.getName()
        loginModel.loginByType(activity, type)
    }

    private fun announcingLogin(callback: Callback<XDGUser>) = Callback<XDGUser> { user, error ->
        if (user != null && error == null) {
            UserManager.getInstance().notifyUserStatusChange(UserManager.USER_STATUS_LOGIN, user.id)
        }
        callback.onCallback(user, error)
    }

    /** The signed-in user (also after a restart: it is stored), or an error when there is none. */
    fun getUser(callback: Callback<XDGUser>) {
        val user = GlobalUserStore.getCurrentXDUser()
        if (user != null) {
            if (user.accessToken == null) user.accessToken = GlobalUserStore.getCurrentAccessToken()
            callback.onCallback(user, null)
        } else {
            callback.onCallback(null, XDGError(-1, "no user logged in"))
        }
    }

    fun addUserStatusChangeCallback(callback: XDGUserStatusChangeCallback) {
        UserManager.getInstance().addUserStatusChangeCallback(callback)
    }

    fun logout() {
        UserManager.getInstance().logout(LifeUtil.getTopActivity(), "user logout")
    }

    /**
     * The account deletion page of the server config (logoutUrl); when the page reports the
     * deletion done, the user is logged out.
     */
    fun accountCancellation() {
        val activity: Activity = LifeUtil.getTopActivity() ?: return
        val url = XDConfigManager.getInstance().xdConfig?.logoutUrl
        if (url.isNullOrEmpty() || GlobalUserStore.getCurrentXDUser() == null) {
            XDLogger.w("accountCancellation: no logged-in user or no cancellation page")
            return
        }
        WebRequest.openWebPage(WebParams.newBuilder().activity(activity).url(url).build()) { code, result ->
            if (code == 0 && result?.get("success") == true) {
                UserManager.getInstance().logout(activity, "account cancelled")
            }
        }
    }

    /** The TapTap platform session token of the signed-in user. */
    fun connectTDSServer(): Observable<TapSessionToken> = AccountApiManager.fetchTapSessionToken()

    /** Binds another sign-in to the signed-in account; a bind is announced to the listeners. */
    fun bindByType(type: LoginEntryType, callback: XDGBindResultCallback) {
        BindModel { success, error ->
            if (success) {
                UserManager.getInstance().notifyUserStatusChange(UserManager.USER_STATUS_BIND, type.getName())
            }
            callback.onBindResult(success, error)
        }.bindByType(LifeUtil.getTopActivity(), type)
    }

    /** The account centre (AccountSafeFragment) on the top activity. */
    fun openUserCenter() {
        val activity = LifeUtil.getTopActivity() ?: return XDLogger.w("no activity to show the user center on")
        AccountSafeFragment.newInstance().show(activity.fragmentManager, AccountSafeFragment.TAG)
    }
}
