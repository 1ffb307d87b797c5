package com.xd.intl.web.function

import com.xd.intl.common.widget.TDSToastManager
import com.xd.intl.web.bridge.IBridgeWebView
import io.reactivex.disposables.Disposable

/**
 * Shows the loading toast over the page's activity when the request starts, if the page asked for
 * it (extra.showLoading); the request's end dismisses it.
 */
internal class LoadingToggle(
    private val showLoading: Boolean?,
    private val webView: IBridgeWebView
) {
    fun invoke(disposable: Disposable) {
        if (showLoading == true) {
            TDSToastManager.instance().showLoading(webView.activity)
        }
    }
}
