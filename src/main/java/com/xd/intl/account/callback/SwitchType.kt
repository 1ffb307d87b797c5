package com.xd.intl.account.callback

/**
 * Where the user asked to go from the one-key phone sign-in: `type` is what the TapTap web login
 * continues with.
 */
sealed class SwitchType(val type: String) {
    object Switch2Phone : SwitchType("phone")
    object Switch2Email : SwitchType("email")

    override fun toString(): String = type
}
