/*
 * Hooks an owner implements into a WebView's page loading. Every member has a default body, a
 * no-op for the notices and null for the answers, so an implementation overrides only the hooks it
 * needs.
 */
package com.xd.intl.common.utils

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * What a page's owner adds to ConfiguredWebViewClient. A null answer leaves the decision to the
 * default WebViewClient.
 */
interface JsWebViewClientDelegate {
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

    fun onPageFinished(view: WebView?, url: String?) {}

    fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean? = null

    /**
     * The same decision as the URL overload above, made from the whole request instead of only its
     * URL.
     */
    fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean? = null

    fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? = null

    fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {}

    fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {}
}
