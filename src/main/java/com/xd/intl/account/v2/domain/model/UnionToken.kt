package com.xd.intl.account.v2.domain.model

import com.xd.intl.common.entities.LoginEntryType

/**
 * The credential a sign-in yields, sent to the server's union login / bind as its body. `type` is
 * the LoginEntryType number; the other fields are what the platform gave.
 */
sealed class UnionToken(val type: Int) {
    /** The request body: type plus the platform's fields, nulls left out. */
    abstract fun toParams(): Map<String, Any>

    protected fun params(vararg pairs: Pair<String, Any?>): Map<String, Any> {
        val map = linkedMapOf<String, Any>("type" to type)
        pairs.forEach { (k, v) -> if (v != null) map[k] = v }
        return map
    }
}

/** TapTap: the MAC token (kid, mac_key) and the granted scopes joined by commas. */
class TapUnionToken(type: Int, val token: String?, val secret: String?, val scope: String?) : UnionToken(type) {
    override fun toParams() = params("token" to token, "secret" to secret, "scope" to scope)
}

class SteamUnionToken(val token: String, val grantType: String?) : UnionToken(LoginEntryType.STEAM.type) {
    override fun toParams() = params("token" to token, "grantType" to grantType)
}

class AppleUnionToken(val token: String?, val code: String?) : UnionToken(LoginEntryType.APPLE.type) {
    override fun toParams() = params("token" to token, "code" to code)
}

/** Email code login/bind: the email address and the code sent to it. */
class EmailUnionToken(val account: String?, val code: String?) : UnionToken(LoginEntryType.EMAIL.type) {
    override fun toParams() = params("token" to account, "code" to code)
}

/** Phone code login/bind: "areaCode number" and the code sent to it. */
class PhoneUnionToken(val account: String?, val code: String?) : UnionToken(LoginEntryType.PHONE.type) {
    override fun toParams() = params("token" to account, "code" to code)
}

/** LINE bind: the token and secret the XDThirdLogin service's lineLogin gave. */
class LineUnionToken(val token: String?, val secret: String?) : UnionToken(LoginEntryType.LINE.type) {
    override fun toParams() = params("token" to token, "secret" to secret)
}
