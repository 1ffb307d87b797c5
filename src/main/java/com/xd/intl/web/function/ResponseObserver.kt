/*
 * Subscribes to a WebApi Single and turns its one outcome, success or error, into exactly one
 * bridge reply.
 */
package com.xd.intl.web.function

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.bridge.CallbackFunction
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

/**
 * Answers the page's "httpRequest" call with the response body, or with the failure (an error
 * status's body as data).
 */
internal class ResponseObserver(
    private val callbackFunction: CallbackFunction
) : SingleObserver<JsonObject> {
    /**
     * The Disposable is not kept, so nothing here cancels the request once it has started.
     */
    override fun onSubscribe(d: Disposable) {}

    override fun onSuccess(body: JsonObject) {
        callbackFunction.callback(WebBridgeResponse.Success(data = body))
    }

    override fun onError(e: Throwable) {
        // Only an HTTP error status carries a body; network or other failures give null data. A
        // body that is not valid JSON also gives null data instead of failing the reply.
        val errorBody = (e as? HttpException)?.response()?.errorBody()?.string()
        callbackFunction.callback(
            WebBridgeResponse.Failed(
                data = errorBody?.let { runCatching { JsonParser.parseString(it) }.getOrNull() },
                message = e.message ?: "http request failed"
            )
        )
    }
}
