/*
 * Maps any Throwable to a LoginException, wrapping non-login errors as UnknownException with their
 * message text.
 */
package com.xd.intl.account.v2.domain.model

fun Throwable.toLoginException(): LoginException {
    return when (this) {
        is LoginException -> this
        else -> LoginException.UnknownException(message ?: cause?.toString() ?: "unknown error")
    }
}
