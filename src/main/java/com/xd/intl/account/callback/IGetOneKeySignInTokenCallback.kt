package com.xd.intl.account.callback

/**
 * Answer of the one-key phone sign-in (the "XDThirdLoginCN" service): a token, a cancel, or a
 * switch to another way of signing in.
 */
interface IGetOneKeySignInTokenCallback {
    fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?)

    fun onLoginCancel()

    fun onLoginSwitch(switchType: SwitchType)
}
