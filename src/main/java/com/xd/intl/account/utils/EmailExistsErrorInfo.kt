package com.xd.intl.account.utils

/**
 * What a 40021/40901/40902 answer says about the email: the login type it belongs to, the address,
 * and the conflicting login types joined with "/".
 */
internal data class EmailExistsErrorInfo(val loginTypeName: String, val email: String, val conflicts: String)
