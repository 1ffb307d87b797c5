/*
 * Shows the Apple web sign-in page in a TDSWebView and reports the outcome on the local broadcast
 * channel APPLE_AUTH_BROADCAST_NAME, using the action codes defined in BaseAuthActivity. initView
 * reads the start URL from the intent, wires the back and close buttons, and installs a WebView
 * delegate that watches for the redirect carrying the result. The activity finishes after each
 * cancel, failure or success broadcast it sends. The back button, the Android 13+ back callback
 * and onBackPressed share one rule: step back in the WebView history if possible, otherwise
 * broadcast a cancel and close.
 */
package com.xd.intl.account.v2.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.xd.intl.account.R;
import com.xd.intl.common.base.SafeNotchScreenBaseActivity;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;

import java.util.Collections;
import java.util.HashMap;

public class AppleAuthActivity extends SafeNotchScreenBaseActivity {
    // 授权相关字段
    public static final String APPLE_AUTH_CODE = "xdg_apple_code";
    public static final String APPLE_AUTH_TOKEN = "xdg_apple_token";
    // 授权广播名
    public static final String APPLE_AUTH_BROADCAST_NAME = "broadcast_apple_auth";

    // UI
    private LinearLayout llErrorView;
    private TextView tvErrorView;

    private TDSWebView webView;

    private String currentUrl;

    /**
     * Returns null when the parameter is absent, so callers must check for null as well as empty.
     */
    private String extractUriParamsByName(String uri, String name) {
        return Uri.parse(uri).getQueryParameter(name);
    }


    @Override
    public int getContentLayoutResId() {
        return R.layout.xd_tl_activity_apple_web_auth;
    }

    @Override
    public void initView(View rootView) {
        setupBackInvokeAtLeastT();

        Intent intent = getIntent();
        if (intent != null) {
            // The start URL is read with the same extra key that BaseAuthActivity uses.
            currentUrl = intent.getStringExtra(BaseAuthActivity.EXTRA_BUNDLE_URL);
        }
        View ivBack = rootView.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME)
                        .sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_CANCEL);
                finish();
            }
        });
        // Close always cancels and finishes, even when the WebView has history to go back to.
        View ivClose = rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME)
                        .sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_CANCEL);
                finish();
            }
        });

        llErrorView = rootView.findViewById(R.id.ll_error_view);
        tvErrorView = rootView.findViewById(R.id.tv_error_tips);
        // The error view stays hidden until the WebView delegate calls showErrorView.
        tvErrorView.setText(Res.getStringValue(this, "tds_network_error_retry"));
        webView = rootView.findViewById(R.id.wv_auth_container);
        webView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Any URL containing apple/web/token is taken as the result redirect. For example,
                // …apple/web/token?code=abc gives code "abc" and a null token, which still counts
                // as success.
                if (!TextUtils.isEmpty(url) && url.contains("apple/web/token")) {
                    String code = extractUriParamsByName(url, "code");
                    String token = extractUriParamsByName(url, "token");
                    // Failure is reported only when both code and token are empty; one non-empty
                    // value is enough for success.
                    if ((code == null || code.length() == 0) && (token == null || token.length() == 0)) {
                        SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME)
                                .sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_FAILED,
                                        Collections.singletonMap("reason", "Apple authorization's result has empty value"));
                        finish();
                        return false;
                    }
                    // 授权成功返回广播（apple web）
                    HashMap<String, Object> map = new HashMap<>();
                    // Whichever value was absent is stored as null in the broadcast map.
                    map.put(APPLE_AUTH_CODE, code);
                    map.put(APPLE_AUTH_TOKEN, token);
                    SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME).sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_SUCCESS, map);
                    finish();
                }
                // Every branch returns false, so the WebView itself still handles the navigation.
                return false;
            }

            @Override
            public void onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss();
            }

            @Override
            public void showErrorView() {
                llErrorView.setVisibility(View.VISIBLE);
            }


        });
        // Retry hides the error view, shows a loading toast and reloads the start URL;
        // onPageLoadingCompleted dismisses the toast.
        llErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llErrorView.setVisibility(View.GONE);
                TDSToastManager.instance().showLoading(AppleAuthActivity.this);
                webView.loadUrl(currentUrl);
            }
        });

        // Without a start URL nothing is loaded: a failure with a reason is broadcast and the
        // activity closes.
        if (!TextUtils.isEmpty(currentUrl)) {
            webView.loadUrl(currentUrl);
        } else {
            SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME)
                    .sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_FAILED, Collections.singletonMap("reason", "web authorization url is empty."));
            finish();
        }
    }

    /**
     * Android 13 及以上注册系统返回手势回调
     */
    private void setupBackInvokeAtLeastT() {
        // Runs only on API 33 and later and applies the same go-back-or-cancel rule as the back
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }
                    SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME)
                            .sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_CANCEL);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        SimpleLocalBroadcastManager.getBroadCastManager(APPLE_AUTH_BROADCAST_NAME)
                .sendBroadcast(BaseAuthActivity.ACTION_WEB_AUTH_CANCEL);
        // The cancel broadcast is sent before super.onBackPressed closes the activity.
        super.onBackPressed();
    }

}
