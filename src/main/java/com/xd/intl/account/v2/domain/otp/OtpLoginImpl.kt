package com.xd.intl.account.v2.domain.otp

import android.app.Activity
import com.xd.intl.account.v2.base.OtpTask
import com.xd.intl.account.v2.ui.otp.OtpLoginDialogFragment
import com.xd.intl.account.v2.ui.otp.OtpType
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The one-time-code flow of the given type: OtpLoginDialogFragment on the activity, whose result
 * (the XD token of a login, the BindStatusBean of a bind/unbind, or the error) is emitted. The
 * dialog is shown on the main thread whatever thread subscribes.
 */
class OtpLoginImpl<T>(private val otpType: OtpType) : OtpTask<T> {
    override fun process(activity: Activity): Single<T> =
        Single.create<T> { emitter ->
            OtpLoginDialogFragment.newInstance(otpType, object : OtpLoginDialogFragment.OnOtpResultListener {
                override fun onResult(result: Result<Any?>) {
                    result.fold({
                        @Suppress("UNCHECKED_CAST")
                        emitter.onSuccess(it as (T & Any))
                    }, { emitter.tryOnError(it) })
                }
            }).show(activity.fragmentManager, OtpLoginDialogFragment.TAG)
        }.subscribeOn(AndroidSchedulers.mainThread())
}
