/*
 * Makes every page in a WebView get a JavaScript bridge object, window._xd_jsbridge, whose invoke
 * call passes a URL string to the native xd_android interface. The script is injected twice: once
 * when the page starts loading and again when it finishes. Navigation, interception and error
 * callbacks are passed on to an optional JsWebViewClientDelegate. For the Boolean and response
 * callbacks, a non-null delegate result wins; otherwise the WebViewClient default is used. For the
 * error callbacks, a delegate fully replaces the default handling. Debug logs are written only
 * when EnvHelper.isLogDebuggable() is true.
 */
package com.xd.intl.common.utils

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

// Defines window._xd_jsbridge, which forwards invoke calls to the native xd_android interface
private const val INJECT_SCRIPT =
    "javascript:;(function (window) {\n  window._xd_jsbridge = {\n    invoke: function (urlString) {\n      try {\n             window.xd_android.methodInvoke(urlString)      } catch (error) {\n        console.error('xd-jsbridge error::', error)\n      }\n    },\n  };\n  window._xd_jsbridge.env = {};\n})(window);"

class ConfiguredWebViewClient(private val jsWebViewClientDelegate: JsWebViewClientDelegate?) :
    WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // evaluateJavascript reads the leading "javascript:" as a statement label, so one string
        // serves both this call and loadUrl below; the callback gets the script's result as a
        // string.
        view?.evaluateJavascript(INJECT_SCRIPT) {
            XDLogger.i("onPageStarted: inject interface value: $it")
        }
        // The delegate is called after injection has been requested, so its start hook runs with
        // the bridge script already queued.
        jsWebViewClientDelegate?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("onPageFinished: url = $url")
        }
        // Runs the same script as a javascript: URL once loading ends, so the finished document
        // also defines the bridge, not only the page state seen at start.
        view?.loadUrl(INJECT_SCRIPT)
        jsWebViewClientDelegate?.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("shouldOverrideUrlLoading: url = $url")
        }
        // If there is no delegate, or the delegate returns null, the decision falls back to
        // WebViewClient's default.
        return jsWebViewClientDelegate?.shouldOverrideUrlLoading(view, url)
            ?: super.shouldOverrideUrlLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("shouldOverrideUrlLoading: request = ${request?.url}")
        }
        return jsWebViewClientDelegate?.shouldOverrideUrlLoading(view, request)
            ?: super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * A null response from the delegate or super lets the WebView load the resource normally.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("shouldInterceptRequest: url = $url")
        }
        return jsWebViewClientDelegate?.shouldInterceptRequest(view, url)
            ?: super.shouldInterceptRequest(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("onReceivedError: errorCode = $errorCode, description = $description, failingUrl = $failingUrl")
        }
        // When a delegate exists, super is not called, so the default error handling is skipped
        // entirely.
        if (null != this.jsWebViewClientDelegate) {
            this.jsWebViewClientDelegate.onReceivedError(view, errorCode, description, failingUrl)
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("onReceivedHttpError: request = ${request?.url}, errorResponse = ${errorResponse?.reasonPhrase}")
        }
        if (null != this.jsWebViewClientDelegate) {
            this.jsWebViewClientDelegate.onReceivedHttpError(view, request, errorResponse)
        } else {
            super.onReceivedHttpError(view, request, errorResponse)
        }

    }
}
