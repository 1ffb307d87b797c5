/*
 * Builds a new WebView each time the fragment's view is created, loads the "url" argument into it,
 * and destroys it when the view goes away. The webView field is set only between onCreateView and
 * onDestroyView.
 */
package com.xd.intl.common.firebase.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.xd.intl.common.utils.ConfiguredWebViewClient;
import com.xd.intl.web.bridge.XDJsBridgeInterface;

/**
 * The page a notification opens: a WebView on the "url" argument, with the SDK's bridge script for
 * white-listed pages.
 */
public class NotificationWebFragment extends Fragment {
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new ConfiguredWebViewClient(null));
        // The bridge is exposed to page script under the name "xd_android", and pages can only
        // reach it because JavaScript is enabled above.
        webView.addJavascriptInterface(new XDJsBridgeInterface(webView), "xd_android");
        Bundle args = getArguments();
        // With no arguments, or no "url" key, nothing is loaded and the WebView stays blank
        // instead of failing.
        String url = args != null ? args.getString("url") : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Destroying releases the WebView's resources. Clearing the field makes a repeated
            // onDestroyView call do nothing and lets the next onCreateView build a fresh view.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
