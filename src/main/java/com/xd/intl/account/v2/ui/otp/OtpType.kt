package com.xd.intl.account.v2.ui.otp

/**
 * What a one-time-code dialog is for: login, binding, or unbinding the given account.
 */
sealed class OtpType

sealed class EmailOtpType : OtpType() {
    object Login : EmailOtpType()
    object Binding : EmailOtpType()
    data class Unbinding(val account: String) : EmailOtpType()
}

sealed class PhoneOtpType : OtpType() {
    object Login : PhoneOtpType()
    object Binding : PhoneOtpType()
    data class Unbinding(val account: String) : PhoneOtpType()
}
