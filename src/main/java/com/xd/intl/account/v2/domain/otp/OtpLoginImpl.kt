package com.xd.intl.account.v2.domain.otp

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import com.xd.intl.account.v2.base.OtpTask
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.ui.otp.OtpLoginDialogFragment
import com.xd.intl.account.v2.ui.otp.OtpType
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The one-time-code flow of the given type: OtpLoginDialogFragment on the activity, whose result
 * (the XD token of a login, the BindStatusBean of a bind/unbind, or the error) is emitted. The
 * dialog is shown on the main thread whatever thread subscribes. A dialog that goes away without
 * a result (the back key, or a notice closing it) answers a CancelException, as its close button.
 */
class OtpLoginImpl<T>(private val otpType: OtpType) : OtpTask<T> {
    override fun process(activity: Activity): Single<T> =
        Single.create<T> { emitter ->
            val dialog = OtpLoginDialogFragment.newInstance(otpType, object : OtpLoginDialogFragment.OnOtpResultListener {
                override fun onResult(result: Result<Any?>) {
                    result.fold({
                        @Suppress("UNCHECKED_CAST")
                        emitter.onSuccess(it as (T & Any))
                    }, { emitter.tryOnError(it) })
                }
            })
            activity.fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                    if (f !== dialog) return
                    fm.unregisterFragmentLifecycleCallbacks(this)
                    emitter.tryOnError(LoginException.CancelException())
                }
            }, false)
            dialog.show(activity.fragmentManager, OtpLoginDialogFragment.TAG)
        }.subscribeOn(AndroidSchedulers.mainThread())
}
