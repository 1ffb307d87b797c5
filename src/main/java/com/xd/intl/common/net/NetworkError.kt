package com.xd.intl.common.net

import com.xd.intl.common.base.XDGError

/**
 * A failed request: the HTTP status (or a local code when no answer came), the server's business
 * code, its message and detail, and the data the error body carried.
 */
class NetworkError @JvmOverloads constructor(
    val httpCode: Int,
    val bizCode: Int,
    val msg: String?,
    val detail: String? = null,
    val errorDataMap: Map<String, Any?>? = null
) : Throwable(msg) {
    /** The server's message. */
    val errorMsg: String? get() = msg

    override fun toString(): String =
        "NetworkError(httpCode=$httpCode, bizCode=$bizCode, msg=$msg, detail=$detail)"
}

/**
 * The SDK error a caller reports: the business code, message, detail and data of the request's
 * error.
 */
fun convert2XDGError(networkError: NetworkError): XDGError =
    XDGError(networkError.bizCode, networkError.msg, networkError.detail).apply {
        errorDataMap = networkError.errorDataMap
    }
