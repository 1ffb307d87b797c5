package com.xd.intl.account.v2.domain.otp

import android.app.Activity
import com.xd.intl.account.v2.base.OtpTask
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.ui.otp.OtpType
import io.reactivex.Single

/**
 * The one-time-code flow of the given type. Its dialog (OtpLoginDialogFragment) is not in the build
 * yet (the OTP issue brings it in and runs it from here); until then the flow fails at once, so an
 * Email/Phone login reports the error instead of hanging.
 */
class OtpLoginImpl<T>(private val otpType: OtpType) : OtpTask<T> {
    override fun process(activity: Activity): Single<T> =
        Single.error(LoginException.UnknownException("one-time code sign-in ($otpType) is not available yet"))
}
