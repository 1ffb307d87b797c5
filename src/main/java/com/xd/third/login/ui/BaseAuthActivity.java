/*
 * Shows an authorization web page in a full-screen TDSWebView and reports the outcome as a
 * broadcast on a SimpleLocalBroadcastManager channel named by the subclass. onCreate reads the URL
 * from the intent, hides the system bars, then wires the title bar, the error overlay and the web
 * view. Subclasses decide in handleOverrideUrlLoading which navigation ends the flow. Back and
 * close send ACTION_WEB_AUTH_CANCEL, and an empty URL sends ACTION_WEB_AUTH_FAILED. After the
 * first layout on a notched screen, it pads the title bar and content away from the cutout for the
 * current rotation, and a display listener redoes this until onDestroy removes it.
 */
package com.xd.third.login.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Outline;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.common.utils.NotchUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.UIUtils;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.third.login.R;

import java.util.Collections;

/**
 * The two abstract hooks are package-private, so a concrete subclass has to live in this package
 * to override them.
 */
public abstract class BaseAuthActivity extends Activity {
    /**
     * Set only when fitsNotchScreen finds a notch; if it stays null, onDestroy has nothing to
     * unregister.
     */
    private DisplayManager.DisplayListener mDisplayListener;
    /**
     * -1 means the height has not been measured yet; it is filled once from NotchUtils, and each
     * rotation case in updateViewPadding adds it to exactly one side.
     */
    private int notchBarHeight = -1; //刘海屏高度

    /**
     * These codes are the broadcast actions. Subclasses send SUCCESS, and this class sends CANCEL
     * from back or close and FAILED when the URL is empty.
     */
    public static final int ACTION_WEB_AUTH_FAILED = -1;
    public static final int ACTION_WEB_AUTH_SUCCESS = 0; //授权成功
    public static final int ACTION_WEB_AUTH_CANCEL = 1; //返回按钮取消授权
    /**
     * Intent extra key that handleIntentExtra reads into currentUrl.
     */
    public static final String EXTRA_BUNDLE_URL = "extra_bundle_url";

    /**
     * Stays null when there is no intent or the extra is missing, and initView then reports
     * failure instead of loading.
     */
    protected String currentUrl; //加载的链接

    protected TextView tvTitle, tvErrorTips;
    protected ImageView btnBack, btnClose; //返回，关闭
    protected LinearLayout titleBar, llErrorView, llRootContainer;
    //记录titleBar控件的原始padding，用于横竖屏切换
    private final int[] titleBarContainerOriginPaddingArray = {-1, -1, -1, -1};
    //记录内容容器控件的原始padding，用于横竖屏切换
    private final int[] contentContainerOriginPaddingArray = {-1, -1, -1, -1};
    protected FrameLayout flContentContainer;

    protected TDSWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xd_tl_activity_base_authorization);
        // The order matters here: the layout must be set before initView looks up views, and the
        // URL must be read before initView decides between loading and failing.
        handleIntentExtra();
        setupWindowStyle();
        initView();

    }

    /**
     * Makes the window immersive full screen. API 30+ uses WindowInsetsController and older levels
     * use the legacy system UI flags. On API 28+ content may also extend into short-edge display
     * cutouts. Returns early when there is no window.
     */
    private void setupWindowStyle(){
        Window window = getWindow();
        if(window == null){
            return;
        }

        View decorView = window.getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if(controller != null){
                controller.hide(WindowInsets.Type.systemBars());
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

            // Drawing edge to edge keeps the layout from reserving room for the bars; room for the
            // notch is added separately in updateViewPadding.
            window.setDecorFitsSystemWindows(false);
            if(decorView != null){
                // Hides the bars again on every insets pass, so bars shown by a swipe or by a new
                // dispatch do not stay visible. The insets are returned unconsumed.
                decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        WindowInsetsController controller = window.getInsetsController();
                        if(controller != null){
                            controller.hide(WindowInsets.Type.systemBars());
                            controller.hide(WindowInsets.Type.navigationBars());
                            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }

                        window.setDecorFitsSystemWindows(false);
                        return insets;
                    }
                });
            }
        } else if(decorView != null){
            // On pre-API-30 devices, IMMERSIVE together with the hide flags keeps the bars hidden
            // until the user swipes from an edge.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            // The system clears these flags when the bars reappear, so the same flag set is
            // applied again on every visibility change.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                    );
                }
            });
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets the window lay out into the cutout area, which is why
            // fitsNotchScreen later pushes the title bar and content away from it.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // Added on every API level, on top of the version-specific bar hiding above.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void handleIntentExtra(){
        Intent intent = getIntent();
        if(intent != null){
            currentUrl = intent.getStringExtra(EXTRA_BUNDLE_URL);
        }
    }

    /**
     * Binds every view field and listener, then either loads currentUrl or broadcasts
     * ACTION_WEB_AUTH_FAILED and finishes. An override has to call super, because the view fields
     * are assigned only here.
     */
    protected void initView(){
        llRootContainer = findViewById(R.id.ll_root_container);
        titleBar = findViewById(R.id.title_bar);
        webView = findViewById(R.id.wv_auth_container);
        tvTitle = findViewById(R.id.tv_title);
        btnBack = findViewById(R.id.iv_back);
        btnClose = findViewById(R.id.iv_close);
        flContentContainer = findViewById(R.id.fl_content_container);
        llErrorView = findViewById(R.id.ll_error_view);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        // The retry message is looked up by resource name through Res instead of an R id.
        tvErrorTips.setText(Res.getStringValue(this, "tds_network_error_retry"));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first steps through the web history. Only when there is no page to return
                // to does it cancel the flow, matching onBackPressed.
                if(webView != null && webView.canGoBack()){
                    webView.goBack();
                    return ;
                }

                SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName()).sendBroadcast(ACTION_WEB_AUTH_CANCEL);
                BaseAuthActivity.this.finish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close always cancels, even when the web view has pages to go back to.
                SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName()).sendBroadcast(ACTION_WEB_AUTH_CANCEL);
                BaseAuthActivity.this.finish();
            }
        });

        // The whole overlay is the tap target for a retry.
        llErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseAuthActivity.this.onClickErrorViewToRefresh();
            }
        });

        // Clips the web view to a rounded rectangle with an 8dp radius, rebuilt from the view's
        // current width and height each time the outline is requested.
        webView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float cornerRadius = UIUtils.INSTANCE.dp2px(BaseAuthActivity.this, 8.0F);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        webView.setClipToOutline(true);
        // Hands each URL to the subclass's handleOverrideUrlLoading and returns its answer to the
        // web view. Page titles, load completion and load errors are forwarded to this activity's
        // views.
        webView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                return handleOverrideUrlLoading(url);
            }

            @Override
            public void onPageLoadingCompleted() {
                // Dismisses the loading toast that onClickErrorViewToRefresh shows before
                // reloading.
                TDSToastManager.instance().dismiss();
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public void onReceivedTitle(String title) {
                // Null titles are skipped, so the previous title stays on screen.
                if(title != null){
                    tvTitle.setText(title);
                }
            }

            @Override
            public void showErrorView() {
                BaseAuthActivity.this.showContentErrorView();
            }
        });

        // A null or empty URL counts as a failure: the listener gets the reason under "reason",
        // and the activity finishes without loading.
        if(!TextUtils.isEmpty(currentUrl)){
            loadWebView();
        }else{
            SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName()).sendBroadcast(
                    ACTION_WEB_AUTH_FAILED, Collections.singletonMap("reason", "web authorization url is empty.")
            );
            finish();
        }

        // Applies landscape margins for the starting orientation, since onConfigurationChanged
        // only handles later changes; portrait keeps the layout's own padding here.
        Resources resources = getResources();
        if(resources != null){
            Configuration configuration = resources.getConfiguration();
            if(configuration != null
                    && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                adaptScreenLandscape();
            }
        }

        // Posted so that it runs after the view is attached and laid out, when padding values are
        // set and the decor view has a display to read rotation from.
        flContentContainer.post(new Runnable() {
            @Override
            public void run() {
                //适配刘海屏
                BaseAuthActivity.this.fitsNotchScreen();
            }
        });
    }

    /**
     * Channel name for every broadcast this activity sends; the receiver has to register under the
     * same name.
     */
    abstract String getBroadcastName();

    /**
     * Called with each URL the web view is about to navigate to; a subclass spots its callback
     * here, broadcasts the result and finishes.
     */
    abstract boolean handleOverrideUrlLoading(String url);

    /**
     * Called from the web view delegate when a page fails to load.
     */
    protected void showContentErrorView(){
        llErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a loading toast, hides the error overlay and reloads currentUrl from the start; the
     * toast is dismissed in onPageLoadingCompleted.
     */
    protected void onClickErrorViewToRefresh(){
        TDSToastManager.instance().showLoading(this);
        llErrorView.setVisibility(View.GONE);
        loadWebView();
    }

    private void loadWebView(){
        webView.loadUrl(currentUrl);
    }

    /**
     * Does nothing on screens without a notch. Otherwise it registers the display listener,
     * measures the notch once, records both containers' original padding once, and applies the
     * padding for the current rotation.
     */
    private void fitsNotchScreen(){
        Window window = this.getWindow();
        if(NotchUtils.INSTANCE.hasNotchScreen(this)){
            setupDisplayListener();

            // Cached, so later calls reuse the first measurement.
            if (notchBarHeight == -1){
                notchBarHeight = NotchUtils.INSTANCE.getNotchHeight(this);
            }

            // The snapshots must come before updateViewPadding, which adds the notch to these
            // stored values. Building on the live padding instead would add the notch again on
            // every display change.
            calculateTitleBarContainerPadding();
            calculateContentContainerPadding();

            if(window != null){
                View decorView = window.getDecorView();
                updateViewPadding(decorView);
            }
        }
    }

    /**
     * 横屏时固定左右边距为35dp的space
     */
    private void adaptScreenLandscape(){
        // dp2px returns a float, and the cast truncates it to whole pixels.
        int space = (int)UIUtils.INSTANCE.dp2px(35);
        llRootContainer.setPadding(space, 0,space,0);
    }

    /**
     * Portrait uses 5dp side margins. Top and bottom padding are reset to 0 in both orientations.
     */
    private void adaptScreenPortrait(){
        int space = (int)UIUtils.INSTANCE.dp2px(5);
        llRootContainer.setPadding(space, 0, space, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than landscape, including undefined, gets the portrait margins.
        // Only the root's side margins change here; notch padding follows through the display
        // listener.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            adaptScreenLandscape();
        }else{
            adaptScreenPortrait();
        }
    }

    /**
     * Passing a null handler delivers callbacks on the looper of the registering thread, the main
     * thread here, so the listener may touch views directly.
     */
    private void setupDisplayListener(){
        mDisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Display changes, rotation among them, reapply the notch padding for the new
                // rotation.
                Window window = BaseAuthActivity.this.getWindow();
                if(window != null){
                    View decorView = window.getDecorView();
                    BaseAuthActivity.this.updateViewPadding(decorView);
                }
            }
        };

        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(mDisplayListener, null);
    }

    /**
     * Rebuilds both paddings from the stored originals plus notchBarHeight on one side chosen by
     * display rotation, so repeated calls never stack. Example: title bar originals (0,20,0,0)
     * with notch 80 give top 100 at ROTATION_0 and left 80 at ROTATION_90.
     */
    private void updateViewPadding(View decorView){

        if(decorView != null){
            int rotation = decorView.getDisplay().getRotation();
            switch (rotation){
                // Unknown rotations fall back to the upright layout: the notch space goes above
                // the title bar only, and the content keeps its original padding.
                case Surface.ROTATION_0:
                default:
                {
                    this.titleBar.setPadding(
                            this.titleBarContainerOriginPaddingArray[0],
                            this.titleBarContainerOriginPaddingArray[1] + this.notchBarHeight,
                            this.titleBarContainerOriginPaddingArray[2],
                            this.titleBarContainerOriginPaddingArray[3]
                    );

                    this.flContentContainer.setPadding(
                            this.contentContainerOriginPaddingArray[0],
                            this.contentContainerOriginPaddingArray[1],
                            this.contentContainerOriginPaddingArray[2],
                            this.contentContainerOriginPaddingArray[3]
                    );
                    break;
                }

                // The cutout is on the left, so both the title bar and the content shift right by
                // the notch height.
                case Surface.ROTATION_90:
                {
                    //标题栏的左侧留出刘海屏的高度
                    this.titleBar.setPadding(
                            this.titleBarContainerOriginPaddingArray[0] + this.notchBarHeight,
                            this.titleBarContainerOriginPaddingArray[1],
                            this.titleBarContainerOriginPaddingArray[2],
                            this.titleBarContainerOriginPaddingArray[3]
                    );

                    //网页内容
                    this.flContentContainer.setPadding(
                            this.contentContainerOriginPaddingArray[0] + this.notchBarHeight,
                            this.contentContainerOriginPaddingArray[1],
                            this.contentContainerOriginPaddingArray[2],
                            this.contentContainerOriginPaddingArray[3]
                    );
                    break;
                }

                // When upside down, the notch height goes under the title bar, and the content
                // keeps its original padding.
                case Surface.ROTATION_180:
                {
                    this.titleBar.setPadding(
                            this.titleBarContainerOriginPaddingArray[0],
                            this.titleBarContainerOriginPaddingArray[1],
                            this.titleBarContainerOriginPaddingArray[2],
                            this.titleBarContainerOriginPaddingArray[3] + this.notchBarHeight
                    );

                    this.flContentContainer.setPadding(
                            this.contentContainerOriginPaddingArray[0],
                            this.contentContainerOriginPaddingArray[1],
                            this.contentContainerOriginPaddingArray[2],
                            this.contentContainerOriginPaddingArray[3]
                    );
                    break;
                }

                // The cutout is on the right, so both the title bar and the content get extra
                // right padding.
                case Surface.ROTATION_270:
                {
                    this.titleBar.setPadding(
                            this.titleBarContainerOriginPaddingArray[0],
                            this.titleBarContainerOriginPaddingArray[1],
                            this.titleBarContainerOriginPaddingArray[2] + this.notchBarHeight,
                            this.titleBarContainerOriginPaddingArray[3]
                    );

                    this.flContentContainer.setPadding(
                            this.contentContainerOriginPaddingArray[0],
                            this.contentContainerOriginPaddingArray[1],
                            this.contentContainerOriginPaddingArray[2] + this.notchBarHeight,
                            this.contentContainerOriginPaddingArray[3]
                    );
                    break;
                }
            }
        }
    }

    /**
     * -1 in slot 0 means nothing has been recorded yet. The first call copies left, top, right and
     * bottom, and later calls keep those values, so the base is always the layout's own padding.
     */
    private void calculateTitleBarContainerPadding(){
        if(this.titleBarContainerOriginPaddingArray[0] == -1){
            this.titleBarContainerOriginPaddingArray[0] = this.titleBar.getPaddingLeft();
            this.titleBarContainerOriginPaddingArray[1] = this.titleBar.getPaddingTop();
            this.titleBarContainerOriginPaddingArray[2] = this.titleBar.getPaddingRight();
            this.titleBarContainerOriginPaddingArray[3] = this.titleBar.getPaddingBottom();
        }
    }

    /**
     * Same one-time snapshot as the title bar, in the same left, top, right, bottom order.
     */
    private void calculateContentContainerPadding(){
        if(this.contentContainerOriginPaddingArray[0] == -1){
            this.contentContainerOriginPaddingArray[0] = this.flContentContainer.getPaddingLeft();
            this.contentContainerOriginPaddingArray[1] = this.flContentContainer.getPaddingTop();
            this.contentContainerOriginPaddingArray[2] = this.flContentContainer.getPaddingRight();
            this.contentContainerOriginPaddingArray[3] = this.flContentContainer.getPaddingBottom();
        }
    }

    @Override
    public void onBackPressed() {
        // Behaves like the back icon: history first, otherwise it broadcasts cancel before the
        // default handling finishes the activity.
        if(webView != null && webView.canGoBack()){
            webView.goBack();
            return ;
        }

        SimpleLocalBroadcastManager.getBroadCastManager(getBroadcastName()).sendBroadcast(ACTION_WEB_AUTH_CANCEL);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when fitsNotchScreen registered a listener, which happens only on
        // notched screens.
        if(mDisplayListener != null){
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayManager.unregisterDisplayListener(mDisplayListener);
        }
    }
}
