package com.xd.intl.account.v2.domain.model

/**
 * Why a sign-in step ended without a credential. Each kind carries the code it is reported with.
 */
sealed class LoginException(val code: Int, message: String) : Exception(message) {
    /** The user backed out of the sign-in screen. */
    class CancelException : LoginException(40000, "login cancel")

    /** The third-party platform answered with an error, or with a result that cannot be used. */
    class ThirdPartyAuthException(message: String) : LoginException(40001, message)

    /** Anything else that went wrong. */
    class UnknownException(message: String) : LoginException(-1, message)
}
