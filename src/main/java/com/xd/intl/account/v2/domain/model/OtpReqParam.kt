package com.xd.intl.account.v2.domain.model

import com.xd.intl.common.entities.LoginEntryType

/**
 * A code request: where the code goes. Unbinding sends empty params (the server sends to the
 * account already bound).
 */
sealed class OtpReqParam(val type: Int) {
    abstract fun toParams(): Map<String, Any>
}

class EmailLoginReqParam(val account: String = "") : OtpReqParam(LoginEntryType.EMAIL.type) {
    override fun toParams(): Map<String, Any> = linkedMapOf<String, Any>("type" to type).apply {
        if (account.isNotEmpty()) put("account", account)
    }
}

class PhoneLoginReqParam(val account: String = "", val areaCode: String = "") : OtpReqParam(LoginEntryType.PHONE.type) {
    override fun toParams(): Map<String, Any> = linkedMapOf<String, Any>("type" to type).apply {
        if (account.isNotEmpty()) put("account", if (areaCode.isNotEmpty()) "$areaCode $account" else account)
    }
}
