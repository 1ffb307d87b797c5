package com.xd.intl.account.bean

/**
 * An unbind request: the LoginEntryType number to unbind and, for email and phone, the code sent
 * to that account (null for the other types).
 */
class UnbindTypeBean(val type: Int, val code: String?) {
    fun toParams(): Map<String, Any> = linkedMapOf<String, Any>("type" to type).apply {
        code?.let { put("code", it) }
    }
}
