/*
 * Base class for full-screen WebView authorization screens. It lays the window out edge to edge
 * with the system bars hidden, loads the URL passed in EXTRA_BUNDLE_URL, and sends cancel or
 * failure on a local broadcast channel whose name each subclass supplies. onCreate fixes the
 * order: window style, back callback, layout, intent URL, then initView, which binds the views,
 * installs the WebView delegate and starts loading. Subclasses decide what each navigated URL
 * means through handleOverrideUrlLoading. The back, close and error-retry paths go through shared
 * handlers. The root container's padding follows the system bar and cutout insets plus a small
 * margin that depends on orientation.
 */
package com.xd.intl.account.v2.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.xd.intl.account.R;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.UIUtils;
import com.xd.intl.common.utils.XDEdgeToEdgeUtil;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;

import java.util.Collections;

public abstract class BaseAuthActivity extends Activity {

    /**
     * Action codes carried by the broadcasts: -1 failure, 0 success, 1 cancel. This class itself
     * sends only failure and cancel.
     */
    public static final int ACTION_WEB_AUTH_FAILED = -1;
    public static final int ACTION_WEB_AUTH_SUCCESS = 0;
    public static final int ACTION_WEB_AUTH_CANCEL = 1;
    /**
     * Intent extra key holding the start URL; it is read once in handleIntentExtra.
     */
    public static final String EXTRA_BUNDLE_URL = "extra_bundle_url";
    // Authorization is completed on WebView.

    protected LinearLayout llRootContainer;
    protected LinearLayout titleBar;
    protected TDSWebView webView;

    protected String currentUrl;

    protected TextView tvTitle;
    protected ImageView btnBack;
    protected ImageView btnClose;

    protected FrameLayout flContentContainer;
    protected LinearLayout llErrorView;
    protected TextView tvErrorTips;

    /**
     * -1 marks a padding that has not been computed yet; the getters convert dp to px on first use
     * and keep the result.
     */
    private int landscapePaddingSize = -1;
    private int portraitPaddingSize = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window settings are applied before the layout is set, so the content is inflated into an
        // edge-to-edge window.
        setupWindowStyle();
        super.onCreate(savedInstanceState);
        setupBackInvokeAtLeastT();
        setContentView(R.layout.xd_tl_activity_base_authorization);
        // Must come before initView, which decides between loading and failing based on
        // currentUrl.
        handleIntentExtra();
        initView();
    }

    private void setupWindowStyle() {
        Window window = getWindow();
        if (window != null) {
            XDEdgeToEdgeUtil.INSTANCE.enableEdgeToEdge(window);
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, getWindow().getDecorView());
            if (insetsController != null) {
                // Hides the status and navigation bars; a swipe shows them only for a short time.
                insetsController.hide(WindowInsetsCompat.Type.systemBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            // CutoutMode设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // On API 35 and later the cutout mode is ALWAYS and the attributes are written
                // back with setAttributes. From API 28 to 34 the branch below sets SHORT_EDGES on
                // the attributes object directly.
                WindowManager.LayoutParams attrs = window.getAttributes();
                if (attrs != null) {
                    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    window.setAttributes(window.getAttributes());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 橫屏或豎屏都使用刘海区域
                window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
    }

    private void handleIntentExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            currentUrl = intent.getStringExtra(EXTRA_BUNDLE_URL);
        }
    }

    protected void initView() {
        llRootContainer = findViewById(R.id.ll_root_container);
        titleBar = findViewById(R.id.title_bar);
        webView = findViewById(R.id.wv_auth_container);

        tvTitle = findViewById(com.xd.intl.common.R.id.tv_title);
        btnBack = findViewById(R.id.iv_back);
        btnClose = findViewById(R.id.iv_close);

        // 网络错误重试视图
        flContentContainer = findViewById(R.id.fl_content_container);
        llErrorView = findViewById(R.id.ll_error_view);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        tvErrorTips.setText(Res.getStringValue(this, "tds_network_error_retry"));

        // Back steps through the WebView history first and cancels only when no history is left.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName())
                        .sendBroadcast(ACTION_WEB_AUTH_CANCEL);
                finish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close cancels right away, whatever history the WebView has.
                SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName())
                        .sendBroadcast(ACTION_WEB_AUTH_CANCEL);
                finish();
            }
        });

        llErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickErrorViewToRefresh();
            }
        });

        // 圆角适配，通过 outlineProvider 设置圆角
        webView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds the corners with an 8 dp radius, using the view's current width and
                // height each time the outline is requested.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.INSTANCE.dp2px(BaseAuthActivity.this, 8.0F));
            }
        });
        // Without clipping, the outline would not cut off the WebView's corners.
        webView.setClipToOutline(true);

        webView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // The subclass's answer is passed straight back to the WebView delegate.
                return BaseAuthActivity.this.handleOverrideUrlLoading(url);
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public void onReceivedTitle(String title) {
                // A null title leaves the previous title in place.
                if (title != null) {
                    tvTitle.setText(title);
                }
            }

            @Override
            public void onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss();
            }

            @Override
            public void showErrorView() {
                // Goes through the overridable showContentErrorView so subclasses can change how
                // the error view appears.
                BaseAuthActivity.this.showContentErrorView();
            }


        });

        // The delegate is installed first, so the first load already reports to it. An empty URL
        // broadcasts failure with a reason and finishes.
        if (!TextUtils.isEmpty(currentUrl)) {
            loadWebView();
        } else {
            SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName())
                    .sendBroadcast(ACTION_WEB_AUTH_FAILED, Collections.singletonMap("reason", "web authorization url is empty."));
            finish();
        }

        // 动态监听系统栏和刘海屏的 insets
        ViewCompat.setOnApplyWindowInsetsListener(llRootContainer, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Example: in landscape with a left cutout inset of 80 px and 35 dp equal to 70
                // px, the left padding is 150 px. In portrait, 5 dp is added to the top and bottom
                // instead.
                Insets systemBarCutoutInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Handle horizontal screen
                    llRootContainer.setPadding(systemBarCutoutInsets.left + getLandscapePaddingSize(), systemBarCutoutInsets.top, systemBarCutoutInsets.right + getLandscapePaddingSize(), systemBarCutoutInsets.bottom);
                } else {
                    // Handle vertical screen
                    llRootContainer.setPadding(systemBarCutoutInsets.left, systemBarCutoutInsets.top + getPortraitPaddingSize(), systemBarCutoutInsets.right, systemBarCutoutInsets.bottom + getPortraitPaddingSize());
                }
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    protected void showContentErrorView() {
        llErrorView.setVisibility(View.VISIBLE);
    }


    /**
     * The loading toast is shown before the reload and dismissed in onPageLoadingCompleted.
     */
    protected void onClickErrorViewToRefresh() {
        TDSToastManager.instance().showLoading(this);
        llErrorView.setVisibility(View.GONE);
        loadWebView();
    }

    /**
     * Package-private and abstract, so subclasses must live in this package.
     */
    abstract boolean handleOverrideUrlLoading(String url);

    /**
     * Every cancel and failure broadcast from this class goes to the manager looked up under this
     * name.
     */
    abstract String getBroadcastName();

    private void loadWebView() {
        webView.loadUrl(currentUrl);
    }

    private int getLandscapePaddingSize() {
        // Computes 35 dp in pixels on the first call, then returns the cached value.
        if (landscapePaddingSize == -1) {
            landscapePaddingSize = UIUtils.INSTANCE.dp2px(35.0F);
        }
        return landscapePaddingSize;
    }

    private int getPortraitPaddingSize() {
        if (portraitPaddingSize == -1) {
            portraitPaddingSize = UIUtils.INSTANCE.dp2px(5.0F);
        }
        return portraitPaddingSize;
    }

    /**
     * Android 13 及以上注册系统返回手势回调
     */
    private void setupBackInvokeAtLeastT() {
        // Runs only on API 33 and later, with the same go-back-or-cancel rule as the back button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }
                    SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName())
                            .sendBroadcast(ACTION_WEB_AUTH_CANCEL);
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

        SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName())
                .sendBroadcast(ACTION_WEB_AUTH_CANCEL);
        // The cancel broadcast is sent before super.onBackPressed closes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and the field set to null; the back handlers' null checks then
        // skip going back.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
