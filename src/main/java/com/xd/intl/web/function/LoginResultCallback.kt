/*
 * Turns the SDK's login callback into a bridge reply. The entry type is kept only to name the
 * login method in the log and in the fallback message.
 */
package com.xd.intl.web.function

import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.bridge.CallbackFunction

/**
 * Answers the page's "auth" call with the signed-in user, or with the error's code and message.
 */
internal class LoginResultCallback(
    private val callbackFunction: CallbackFunction,
    private val loginEntryType: LoginEntryType
) : Callback<XDGUser> {
    override fun onCallback(user: XDGUser?, xdgError: XDGError?) {
        // A non-null user wins even if an error is passed too. The whole user object becomes the
        // reply's data, which the bridge serializes to JSON for the page.
        if (user != null) {
            callbackFunction.callback(WebBridgeResponse.Success(data = user))
        } else {
            XDLogger.i("Web bridge login by ${loginEntryType.name} failed: ${xdgError?.message}")
            // With no error object, data is null and the message becomes "login by <entry type
            // name> failed".
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    data = xdgError?.let { mapOf("code" to it.code) },
                    message = xdgError?.message ?: "login by ${loginEntryType.name} failed"
                )
            )
        }
    }
}
