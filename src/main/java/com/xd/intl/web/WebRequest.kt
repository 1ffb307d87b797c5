package com.xd.intl.web

import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.bean.WebParams
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Opens a page in the SDK's web screen (with the JS bridge). When the screen closes, the callback
 * gets the code and data of the last reply the page's bridge calls got, as a map; a page closed
 * without any gives [CODE_CLOSED] and null.
 */
object WebRequest {
    const val CODE_CLOSED = -1

    private val callbacks = ConcurrentHashMap<String, (Int, Map<String, Any?>?) -> Unit>()

    fun openWebPage(params: WebParams, callback: (code: Int, result: Map<String, Any?>?) -> Unit) {
        val activity = params.activity
        val key = UUID.randomUUID().toString()
        callbacks[key] = callback
        activity.startActivity(XDWebViewActivity.newIntent(activity, params.url, null, key))
    }

    /** Called by the web screen as it closes, with the key it was opened with. */
    @JvmStatic
    fun onPageClosed(key: String?, lastResponse: WebBridgeResponse?) {
        val callback = key?.let { callbacks.remove(it) } ?: return
        if (lastResponse == null) {
            callback(CODE_CLOSED, null)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val result = lastResponse.data?.let {
            GsonUtils.json2Obj(GsonUtils.obj2Json(it), Map::class.java) as? Map<String, Any?>
        }
        callback(lastResponse.code, result)
    }
}
