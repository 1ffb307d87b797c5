package com.xd.intl.web.bridge

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.function.HttpRequestWebFunction
import com.xd.intl.web.function.ThirdBindWebFunction
import com.xd.intl.web.function.ThirdLoginWebFunction

/**
 * The native side of window._xd_jsbridge, added to a page's web view as "xd_android".
 * A page calls window._xd_jsbridge.invoke(urlString) with
 * "xdbridge://invoke?name=<function>&data=<JSON, URI-encoded>&callback=<global JS function>";
 * the function of that name runs on the main thread and its reply
 * {"code","data","message"} is passed to window[callback] in the page.
 */
class XDJsBridgeInterface(private val webView: WebView) : IBridgeWebView {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val functions: Map<String, IWebFunction> = listOf(
        ThirdLoginWebFunction(),
        ThirdBindWebFunction(),
        HttpRequestWebFunction()
    ).associateBy { it.name }

    /** The last reply given to the page; the screen reports it when it closes. */
    @Volatile
    var lastResponse: WebBridgeResponse? = null
        private set

    override fun getActivity(): Activity? = webView.context as? Activity

    @JavascriptInterface
    fun methodInvoke(urlString: String?) {
        // Pages call in on the web view's own thread; the functions show UI, so they run on main.
        mainHandler.post { invoke(urlString.orEmpty()) }
    }

    private fun invoke(urlString: String) {
        val uri = runCatching { Uri.parse(urlString).takeIf { it.isHierarchical } }.getOrNull()
        val name = uri?.getQueryParameter("name")
        val callback = uri?.getQueryParameter("callback")
        val function = functions[name]
        if (function == null) {
            XDLogger.w("Web bridge: no function for $urlString")
            reply(callback, WebBridgeResponse.Failed(message = "function $name not found"))
            return
        }
        function.handler(this, uri?.getQueryParameter("data") ?: "{}") { reply(callback, it) }
    }

    private fun reply(callback: String?, response: WebBridgeResponse) {
        lastResponse = response
        if (callback.isNullOrEmpty()) return
        val script = "window.$callback && window.$callback(${GsonUtils.obj2Json(response)})"
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }
}
