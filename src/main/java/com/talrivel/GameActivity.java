/*
 * Hosts the Unity game and adds Android-side services around it: it keeps the window immersive,
 * forwards lifecycle events to the shared AccountCenterBase instance, and runs a
 * storage-then-notification permission chain that ends in StartGame. Work from other threads is
 * routed through mainHandler, whose what codes dispatch account actions, full-screen resets, URL
 * opening and TapTap updates onto the main thread. Focus changes and system-UI visibility changes
 * each start a short thread that posts a full-screen reset two seconds later. The accountCenter
 * field is created in onCreate and must exist before any account message reaches mainHandler.
 */
package com.talrivel;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrivel.accountkit.AccountCenter;
import com.talrivel.accountkit.AccountCenterBase;
import com.talrivel.accountkit.FullScreenDialog;
import com.tds.common.utils.TapGameUtil;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public class GameActivity extends UnityPlayerActivity {

    private Activity activity;

    /**
     * The no-title feature is requested before super.onCreate because Android only accepts window
     * features before the content view is added; the fullscreen flag, cutout mode and format are
     * then applied to the created window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    //=====隐藏标题栏=======================================
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    //=====增加通知栏=======================================
        NotificationHelper.init(this);
    //=====隐藏状态栏=======================================
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 28, SHORT_EDGES lets the game draw into the display cutout along the short
        // screen edges; the version check must stay because ApiHelper's field write needs API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            ApiHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }
        setMaxAspect();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            ApiHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }
        // Requests an opaque 32-bit pixel format for the window surface.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        activity = this;
        setVolume();

        // The handler is passed in so account code can post work back to this activity, and the
        // same instance is stored in AccountCenterBase's static field before the shared instance's
        // onCreate runs.
        accountCenter = new AccountCenter(this, mainHandler);// 初始化账号中心
        AccountCenterBase.accountCenter = accountCenter;
        AccountCenterBase.getInstance().onCreate();

  //=====设置状态栏沉浸==================================
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Any visibility change, such as the user swiping the bars back in, schedules full
                // screen to be restored two seconds later.
                delayChangeFullScreen(null, 2000);
            }
        });

        // Receives each per-permission result forwarded by onRequestPermissionsResult; 10086 is
        // the storage request code and 10087 the notification request code used by the
        // CheckPermission methods.
        PermissionUtil.initListener(new PermissionUtilListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean showRequestPermission) {
                // The notification step follows the storage request whether storage was granted or
                // not.
                if (requestCode == 10086) {
                    CheckPermission_Notification();
                }
                if (requestCode == 10087) {

                    // The game starts whether notification permission was granted or denied.
                    if (grantResult == PackageManager.PERMISSION_GRANTED)
                        StartGame();
                    else
                        StartGame();
                }
            }
        });
    }

    private void setVolume(){
    }

    private void StartGame() {
    }

    private void appstoreReview() {
    }


    private void checkAppstoreReview() {
        appstoreReview();
    }


    /**
     * Entry of the permission chain: a missing storage permission is requested under code 10086
     * and the chain resumes in the listener, otherwise it goes straight to the notification step.
     */
    public void CheckPermission_Write() {
        if (!PermissionUtil.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.RequestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 10086);
        }
        else{
            CheckPermission_Notification();
        }
    }

    public void CheckPermission_Notification(){
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, or when it is
        // already held, the game starts at once, while a request under 10087 defers the start to
        // the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtil.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                PermissionUtil.RequestPermissions(Manifest.permission.POST_NOTIFICATIONS, 10087);
            }else{
                StartGame();
            }
        }
        else {
            StartGame();
        }
    }
    public void shareToApp(final Object object) {

    }


    /**
     * True when at least one activity on the device can handle the intent.
     */
    public boolean hasApplication(Intent intent) {
        return getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }



    /**
     * Opens url outside the app through an ACTION_VIEW intent when mode is greater than 0, or
     * inside a WebView shown in a FullScreenDialog when mode is 0 or less; from mainHandler, mode
     * comes from arg1 of a Handler_OpenUrl message.
     */
    private void OpenUrlWebview(String url,int mode) {
        if(mode>0){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles the URI, so the failure is only logged and nothing
                // opens.
                Log.e(TAG, "no app opens " + url);
            }
            return;
        }

        WebView webview = new WebView(activity);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String requestUrl = request.getUrl().toString();
                if(requestUrl.contains("fb://"))
                    return true;
                else
                    return false;
            }
        });

        // Configures the view for full web pages: JavaScript and DOM storage on, mixed HTTP and
        // HTTPS content allowed, pages scaled to fit the viewport, and zoom available.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true); // 设置开启DOM存储
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setDatabaseEnabled(true);

        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        //设置可以支持缩放
        webview.getSettings().setBuiltInZoomControls(true);

        //显示滚动条
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);

        // The dialog is shown before loadUrl, so it appears at once and the page fills in as it
        // loads.
        FullScreenDialog newDlg = new FullScreenDialog(activity,webview);
        newDlg.show();

        webview.loadUrl(url);
    }

    public AccountCenter accountCenter;

    //=====状态栏设置模块===================================
    void setFullScreen() {
        // Hides the status and navigation bars in sticky immersive mode, where a swipe shows them
        // only briefly, and lets layout extend under them; the cutout mode is set again for API 28
        // and up.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        //设置想隐藏的类型，此处是设置隐藏的状态栏
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            ApiHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs, permission prompts or app switches, and full screen is
        // reapplied two seconds later.
        delayChangeFullScreen(null, 2000);
    }

    //延迟一段时间后通过主线程重新设置全屏
    public void delayChangeFullScreen(final Object object, final int delaytime) {
        // The wait runs on a new thread so the main thread is not blocked; only the message send
        // crosses threads, and setFullScreen then runs on mainHandler's looper. Each call starts
        // its own thread, so several quick triggers each post their own reset; with delaytime 2000
        // the flags are reapplied about two seconds after the trigger.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delaytime);
                    Message message = new Message();
                    message.obj = object;
                    message.what = Handler_DelayFullScreen;
                    mainHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes android.max_aspect with value 2.2 into the metaData bundle of the ApplicationInfo
     * returned by the package manager; if that lookup fails, the IllegalArgumentException
     * propagates out of onCreate.
     */
    public void setMaxAspect() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null) {
            throw new IllegalArgumentException(" get application info = null, has no meta data! ");
        }
        appInfo.metaData.putString("android.max_aspect", "2.2");
    }

    public static String TAG = GameActivity.class.getSimpleName();

    //主线程消息处理
    Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Created during field initialisation with no explicit Looper, so the handler uses the
            // looper of the thread that constructs the activity, the main thread. obj and arg1
            // carry each payload, as with Handler_OpenUrl, where obj is the URL string and arg1
            // the mode; a code with no case does nothing here.
            switch (msg.what) {
                case Handler_ExitApp:
                    accountCenter.showExitDialog();
                    break;
                case Handler_SetFullScreen:
                    setFullScreen();break;
                case Handler_DelayFullScreen:
                    setFullScreen();
                    break;
                case Handler_Login:
                    accountCenter.loginMainThread("");
                    break;
                case Handler_LastLogin:
                    accountCenter.lastLogin(msg.obj);
                    break;
                case Handler_Logout:
                    accountCenter.logoutMainThread();
                    break;
                case Handler_JumpToUpdate:
                    jumpToTAPTAP((JSONObject) msg.obj);
                    break;
                case Handler_APPSTORE_REVIEW:
                    checkAppstoreReview();
                    break;
                case Handler_Share:
                    accountCenter.screenShotToShareMianThread((String) msg.obj, msg.arg1);
                    break;
                case Handler_SendTrack:
                    accountCenter.SendTrackEventMainThread(msg.arg1, (String) msg.obj);
                    break;
                case Handler_OpenUrl:
                    OpenUrlWebview((String) msg.obj, msg.arg1);
                    break;
                case Handler_CheckIsInstallApp:
                    accountCenter.checkIsInstallAppInMainThread(msg.arg1);
                    break;
                case Handler_CheckPermission:
                    CheckPermission_Notification();
                    break;
                case Handler_ChangeAppIcon:
                    accountCenter.changeAppIconMainThread((String) msg.obj);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Message what codes for mainHandler, which is also handed to AccountCenter in onCreate; these
     * values must match whatever code builds the messages.
     */
    public static final int Handler_ExitApp = 1000;
    public static final int Handler_SwithAccount= 1001;
    public static final int Handler_SetFullScreen = 1002;
    public static final int Handler_Login = 1003;
    public static final int Handler_JumpToUpdate = 1004;
    public static final int Handler_Logout = 1005;
    public static final int Handler_LastLogin = 1006;
    public static final int Handler_AccountCenter = 1007;
    public static final int Handler_DelayFullScreen= 1008;
    public static final int Handler_APPSTORE_REVIEW= 1009;
    public static final int Handler_Share = 1010;
    public static final int Handler_SendTrack = 1011;
    public static final int Handler_OpenUrl= 1012;
    public static final int Handler_CheckIsInstallApp= 1013;
    public static final int Handler_CheckPermission=1014;
    public static final int Handler_ChangeAppIcon=1015;

    //用来处理TapTap拉起更新
    public void jumpToTAPTAP(JSONObject info) {
        try {
            // getString throws when a key is absent, and the catch below swallows it, so the
            // payload must carry both scheme and url even when one of them is empty.
            String gameid = info.getString("scheme").trim();
            String url = info.getString("url").trim();
            // Priority order: a non-empty scheme is passed to TapTap as the game id, otherwise a
            // non-empty url opens in a viewer app, otherwise a fixed game id is passed to TapTap.
            if (gameid != null && !gameid.equals("")) {
                boolean ret = TapGameUtil.updateGameInTapTap(this, gameid);
                if (ret) {
                    Log.w(TAG, "唤起 TapTap 客户端成功");
                } else {
                    Log.w(TAG, "唤起 TapTap 客户端失败");
                }
            } else {
                if (url != null && !url.equals("")) {
                    Uri uri = Uri.parse(url);
                    // Throws ActivityNotFoundException when nothing can view the URI, and the
                    // outer catch only prints it.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    boolean ret = TapGameUtil.updateGameInTapTap(this, "213212");
                    if (ret) {
                        Log.w(TAG, "唤起 TapTap 客户端成功");
                    } else {
                        Log.w(TAG, "唤起 TapTap 客户端失败");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------
    // 以下为状态监听接口
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the shared account instance.
        AccountCenterBase.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AccountCenterBase.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        // Each lifecycle callback notifies the AccountCenterBase instance before calling the
        // superclass.
        AccountCenterBase.getInstance().onRestart();
        super.onRestart();
        setFullScreen();
    }

    @Override
    protected void onResume() {
        // Pending notifications are cleared whenever the game returns to the front; full screen is
        // then reapplied and the Unity view redrawn.
        NotificationHelper.clearAllNotifications(this);
        AccountCenterBase.getInstance().onResume();
        super.onResume();
        setFullScreen();
        mUnityPlayer.postInvalidate();
    }

    @Override
    protected void onPause() {
        AccountCenterBase.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        AccountCenterBase.getInstance().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        AccountCenterBase.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AccountCenterBase.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Uses the shorter of the two arrays so a length mismatch cannot index past either one;
        // for example, 2 permissions with 1 result forward only the first pair. Each pair reaches
        // the listener set in onCreate with showRequestPermission false.
        int count = permissions.length <= grantResults.length ? permissions.length : grantResults.length;

        for (int i = 0; i < count; i++) {
            PermissionUtil.onRequestPermissionsResult(requestCode, permissions[i], grantResults[i], false);
        }
    }
}
