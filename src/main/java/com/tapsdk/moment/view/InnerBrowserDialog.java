/*
 * Shows web pages inside a full-screen dialog fragment and checks every navigation against a list
 * of allowed protocols and URL patterns. loadUrl is the entry point. An allowed http(s) uri is
 * stored in the fragment arguments and the dialog is shown; other allowed schemes go to an
 * external ACTION_VIEW intent, and disallowed ones open SecurityJumpAlert. onViewCreated
 * configures the WebView and then posts the load of the stored uri, and the WebViewClient repeats
 * the same check for each link the page follows. The failedUri field, written by the load
 * callbacks, decides whether the retry layout is shown and what it reloads. A vertical swipe on
 * the page collapses or restores the title bar, and full-screen video temporarily replaces the
 * page.
 */
package com.tapsdk.moment.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.moment.R;
import com.tapsdk.moment.ScreenHelper;
import com.tds.common.utils.UIUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class InnerBrowserDialog extends DialogFragment {
    private WebView webView;
    private LinearLayout root;
    private ImageView close;
    private ImageView back;
    private FrameLayout titleBar;
    private LinearLayout loadFailedLayout;
    /**
     * These lists start empty, so checkUrl rejects every URL until the setters supply values.
     */
    private List<String> allowProtocols = new LinkedList<>();
    private List<Pattern> allowUrls = new LinkedList<>();
    /**
     * Holds the main-frame http(s) URL of the last failed load, or null. It is cleared at each
     * page start and read by onPageFinished and by the retry click.
     */
    private Uri failedUri = null;

    /**
     * A null argument keeps the current list; otherwise the caller's list object itself is stored,
     * so later changes to it affect checkUrl.
     */
    public void setAllowProtocols(List<String> allowProtocols) {
        if (null == allowProtocols) {
            return;
        }
        this.allowProtocols = allowProtocols;
    }

    /**
     * Same rule as setAllowProtocols: null is ignored and the given list is kept by reference.
     */
    public void setAllowUrls(List<Pattern> allowUrls) {
        if (null == allowUrls) {
            return;
        }
        this.allowUrls = allowUrls;
    }

    private boolean checkUrl(String url) {
        for (String allowProtocol : allowProtocols) {
            if (url.startsWith(allowProtocol)) {
                for (Pattern allowUrl : allowUrls) {
                    if (allowUrl.matcher(url).matches()) {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Stretches the dialog window over the whole screen with a transparent background. On Android
     * P and later it also lets content extend into short-edge display cutouts, which is why the
     * insets listener in onViewCreated pads the title bar. It does nothing when the dialog or its
     * window is not available yet.
     */
    private void setFullScreen() {
        if (getDialog() == null) {
            return;
        }
        Window win = getDialog().getWindow();
        if (null == win) {
            return;
        }
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.getDecorView().setPadding(0, 0, 0, 0);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = win.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            win.setAttributes(lp);
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        win.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        win.setAttributes(params);
        ScreenHelper.fullScreenImmersive(win);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style set here is what getTheme() returns when onCreateDialog builds the Dialog.
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.BottomSheetStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismiss();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ttos_moment_fragment_browser, container,
                false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Showing the dialog again builds a new WebView, so this one is released.
        webView.destroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog exists by the time the view is created, so setFullScreen can reach its window
        // here.
        setFullScreen();
        this.root = view.findViewById(R.id.root);
        this.webView = view.findViewById(R.id.webView);
        // CHECKSTYLE:OFF
        WebSettings webSettings = webView.getSettings();

        webSettings.setDomStorageEnabled(true);
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptThirdPartyCookies(webView, true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 通过反射调用 setAllowUniversalAccessFromFileURLs，随后又被显式关闭
        Class<? extends WebSettings> settingsClass = webSettings.getClass();
        Method openAllowUniversalAccessFromFileURLs = null;
        try {
            openAllowUniversalAccessFromFileURLs = settingsClass.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (openAllowUniversalAccessFromFileURLs != null) {
            try {
                openAllowUniversalAccessFromFileURLs.invoke(webSettings, true);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        webSettings.setUseWideViewPort(true); //设置webview推荐使用的窗口，使html界面自适应屏幕
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);//禁用文件权限
        webSettings.setAllowFileAccess(false);//禁用文件权
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //设置缓存模式
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放
        // CHECKSTYLE:ON
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        // Each in-page navigation goes through the same checks as loadUrl. A rejected URL shows
        // SecurityJumpAlert and is not loaded, an http(s) URL loads in this WebView, and any other
        // allowed scheme is handed to an external activity.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!checkUrl(url)) {
                    new SecurityJumpAlert().show(getFragmentManager(), Uri.parse(url));
                    return true;
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // A failure to start the activity, for example when no app handles the scheme, is
                // only logged. Returning true keeps the WebView from loading the URL in either
                // case.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Throwable e) {
                    Log.d("InnerBrowserDialog", "shouldOverrideUrlLoading: " + url, e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new load starts with no failure; its onReceivedError comes after this.
                failedUri = null;
            }

            // This runs after onReceivedError for the same load, so failedUri decides whether the
            // retry layout is visible. The back button appears only when the WebView has history
            // to return to.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (failedUri == null) {
                    loadFailedLayout.setVisibility(View.INVISIBLE);
                } else {
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
                if (webView.canGoBack()) {
                    back.setVisibility(View.VISIBLE);
                } else {
                    back.setVisibility(View.INVISIBLE);
                }
            }

            // Only main-frame failures of http or https URLs are kept for retry. A failure with
            // any other scheme, or an error on a subresource, sets failedUri to null.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                    failedUri = request.getUrl();
                    if (!failedUri.getScheme().equals("http") && !failedUri
                            .getScheme()
                            .equals("https")) {
                        failedUri = null;
                    }
                } else {
                    failedUri = null;
                }
            }
        });
        // Handles full-screen content such as video. The provided view is added to root while the
        // page and title bar are hidden, and onHideCustomView reverses this and notifies the
        // WebView through the stored callback.
        webView.setWebChromeClient(new WebChromeClient() {
            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                //已有全屏视图时，直接结束新的视图
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                root.addView(mCustomView);
                webView.setVisibility(View.GONE);
                titleBar.setVisibility(View.GONE);
                mCustomView.setVisibility(View.VISIBLE);
                mCustomView.bringToFront();
                mCustomViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                if (mCustomView == null) {
                    return;
                }
                // Without a custom view showing there is nothing to restore, so the early return
                // above skips the callback, which is still null then.
                root.removeView(mCustomView);
                webView.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                super.onHideCustomView();
            }
        });
        // Detects one vertical swipe per down/up pair to collapse or restore the title bar. The
        // listener always returns false, so the WebView still scrolls and handles clicks normally.
        webView.setOnTouchListener(new View.OnTouchListener() {

            private ValueAnimator animation = null;

            private float startY;
            private float endY;

            // Title bar height saved when the bar collapses and used as the target when it expands
            // again; it stays 0 until the first collapse.
            private int height = 0;

            // Each animation frame writes the animated value straight into the title bar's layout
            // height.
            private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int value = (int) animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = titleBar.getLayoutParams();
                    layoutParams.height = value;
                    Log.d("onTouch", "onAnimationUpdate:" + value);
                    titleBar.setLayoutParams(layoutParams);
                }
            };
            private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Clearing animation lets onTouch start a new swipe again. An expanded bar
                    // goes back to WRAP_CONTENT so it can follow later changes such as the cutout
                    // padding; a collapsed bar keeps height 0.
                    animation = null;
                    ViewGroup.LayoutParams layoutParams = titleBar.getLayoutParams();
                    if (layoutParams.height>0){
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    titleBar.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches during an animation are ignored here, so a second swipe cannot start a
                // competing animation.
                if (animation != null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        endY = event.getY();
                        // The threshold is a tenth of the root height: with a 2000-pixel root the
                        // finger must travel more than 200 pixels. A downward swipe only expands a
                        // collapsed bar, and an upward swipe only collapses a visible one.
                        float swipeSize = root.getHeight() / 10.0F;
                        if (endY - startY > swipeSize && titleBar.getHeight() <= 0) {
                            //下滑
                            animation = ValueAnimator
                                    .ofInt(0, height)
                                    .setDuration(200);
                            animation.addListener(animatorListener);
                            animation.addUpdateListener(updateListener);
                            animation.start();
                        } else if (startY - endY > swipeSize && titleBar.getHeight() > 0) {
                            //上滑
                            height = titleBar.getHeight();
                            animation = ValueAnimator
                                    .ofInt(height, 0)
                                    .setDuration(200);
                            animation.addListener(animatorListener);
                            animation.addUpdateListener(updateListener);
                            animation.start();
                        }
                        // The positions are reset so the next gesture starts from its own
                        // ACTION_DOWN.
                        startY = 0;
                        endY = 0;
                        break;
                }
                return false;
            }
        });
        back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        // The back button starts hidden; onPageFinished shows it once there is history.
        back.setVisibility(View.INVISIBLE);
        close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleBar = view.findViewById(R.id.titleBar);
        loadFailedLayout = view.findViewById(R.id.loadFailedLayout);
        loadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the recorded failed URL when there is one. Clearing failedUri first lets
                // the new load's callbacks record a fresh result. When there is no recorded
                // failure, or the WebView has no current URL, the page is reloaded instead.
                if (webView.getUrl() == null || failedUri == null) {
                    webView.reload();
                } else {
                    String failedUrl = failedUri.toString();
                    failedUri = null;
                    webView.loadUrl(failedUrl);
                }
            }
        });

        TextView reloadMessage = view.findViewById(R.id.reloadMessage);
        reloadMessage.setText(UIUtils.getLocalizedString(getActivity(), R.string.moment_browser_load_failed_message));

        // Only on P and later: top padding equal to the cutout's safe inset keeps the title bar's
        // buttons out of the cutout area that setFullScreen lets content use.
        getDialog().getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return view.onApplyWindowInsets(windowInsets);
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (null != displayCutout) {
                    titleBar.setPadding(0, displayCutout.getSafeInsetTop(), 0, 0);
                }
                return view.onApplyWindowInsets(windowInsets);
            }
        });

        // Back steps through the page history first and closes the dialog only when there is none.
        // Consuming the key's up event keeps the dialog's own back handling from also running for
        // it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // Posted so the load starts after this method has assigned every view the WebView
        // callbacks use. The uri comes from the arguments that loadUrl sets, so the fragment must
        // be shown through loadUrl.
        view.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getArguments().getParcelable("uri").toString());
            }
        });
    }

    /**
     * Opens a uri, ignoring null, with the same three-way split as shouldOverrideUrlLoading. For
     * http(s) it stores the uri under "uri" and calls show only when the dialog is not already
     * showing.
     */
    public void loadUrl(Activity activity, Uri uri) {
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        if (!checkUrl(url)) {
            new SecurityJumpAlert().show(activity.getFragmentManager(), uri);
            return;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("uri", uri);
            setArguments(bundle);
            if (getDialog() == null || !getDialog().isShowing()) {
                show(activity.getFragmentManager(), "TapMomentInnerBrowserDialog");
            }
            return;
        }

        // Any failure to start the external activity is logged and otherwise ignored.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Log.d("InnerBrowserDialog", "loadUrl: " + url, e);
        }
    }
}
