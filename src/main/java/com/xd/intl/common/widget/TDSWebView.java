/*
 * Turns on JavaScript and DOM storage for every instance and passes page events to a single
 * delegate. setWebViewClientDelegate installs both a WebViewClient and a WebChromeClient, and each
 * one forwards to that delegate.
 */
package com.xd.intl.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's WebView: scripts and DOM storage on, and the page events its screens need handed to
 * one delegate.
 */
public class TDSWebView extends WebView {

    /**
     * The screen implements this to follow the page: whether a URL is loaded, when a page
     * finishes, history changes, page titles and main-frame errors.
     */
    public interface TDSWebViewClientDelegate {
        boolean shouldOverrideUrlLoading(String url);

        void onPageLoadingCompleted();

        void doUpdateVisitedHistory(String url, boolean isReload);

        void onReceivedTitle(String title);

        void showErrorView();
    }

    public TDSWebView(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end up with the same settings, because the one-argument form calls this
     * one with null attributes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public TDSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public void setWebViewClientDelegate(final TDSWebViewClientDelegate delegate) {
        // Replaces any client set before, so calling this again switches all events to the new
        // delegate.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // When the delegate returns true, the WebView does not load the URL itself; false
                // lets it load.
                return delegate.shouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                delegate.onPageLoadingCompleted();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                delegate.doUpdateVisitedHistory(url, isReload);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for images, scripts and other subresources are ignored; only a failing
                // main page shows the error view.
                if (request.isForMainFrame()) {
                    delegate.showErrorView();
                }
            }
        });
        // The page title comes through the chrome client, not through the WebViewClient above.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                delegate.onReceivedTitle(title);
            }
        });
    }
}
