package com.xd.intl.web.bean

/**
 * A web function's reply to the page: code 0 with the result, or -1 with what went wrong. The page
 * gets it as JSON {"code","data","message"}.
 */
sealed class WebBridgeResponse {
    abstract val code: Int
    abstract val data: Any?
    abstract val message: String

    data class Success(
        override val data: Any? = null,
        override val message: String = "success"
    ) : WebBridgeResponse() {
        override val code: Int = 0
    }

    data class Failed(
        override val data: Any? = null,
        override val message: String = "failed"
    ) : WebBridgeResponse() {
        override val code: Int = -1
    }
}
