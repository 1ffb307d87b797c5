package com.xd.intl.web

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.widget.TDSWebView
import com.xd.intl.web.bean.WebParams

/**
 * Opens one of the server's pages (real-name check, account deletion) over the activity. The page
 * answers by calling `XDGWebRequest.close(json)`: the callback gets 0 and the JSON's fields. Closing
 * the page otherwise answers -1 with no result. The callback runs once, on the main thread.
 */
object WebRequest {
    const val JS_INTERFACE_NAME = "XDGWebRequest"

    @JvmStatic
    @SuppressLint("SetJavaScriptEnabled")
    fun openWebPage(params: WebParams, callback: (code: Int, result: Map<String, Any?>?) -> Unit) {
        val activity = params.activity ?: return
        var answered = false
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        fun answer(code: Int, result: Map<String, Any?>?) {
            if (answered) return
            answered = true
            if (dialog.isShowing) dialog.dismiss()
            callback(code, result)
        }
        val webView = TDSWebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun close(json: String?) {
                @Suppress("UNCHECKED_CAST")
                val result = runCatching { GsonUtils.json2Obj(json, Map::class.java) as Map<String, Any?>? }.getOrNull()
                Handler(Looper.getMainLooper()).post { answer(0, result) }
            }
        }, JS_INTERFACE_NAME)
        dialog.setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setOnDismissListener { answer(-1, null) }
        dialog.show()
        webView.loadUrl(params.url.orEmpty())
    }
}
