/*
 * Shows a payment web page in a full-screen dialog and turns the page's bridge calls into a native
 * order. onViewCreated runs initView, whose initWebView reads the URL and order fields stored by
 * newInstance and loads the page. The page then calls submitOrder or showToast on the
 * XDInlineWebPay bridge, and MyHandler replays these calls on the main thread.
 * createInternalWebPayOrder parses the JSON params and creates the order on an IO thread; on
 * success it opens ThirdWebPayDialogFragment with the same callback and dismisses itself. The
 * close button reports a user cancel, and tapping the error view reloads the last URL.
 */
package com.xd.intl.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xd.intl.common.R;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.common.widget.WebViewDialogFragment;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.InlineWebPayConfig;
import com.xd.intl.payment.entities.InlineWebPayJsCallbackParams;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.js.XDGInlineWebPayJavascriptInterface;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public class InlineWebPayDialogFragment extends WebViewDialogFragment implements View.OnClickListener {
    /**
     * Message codes that MyHandler uses to tell the two bridge calls apart.
     */
    private static final int MESSAGE_SUBMIT_ORDER = 0;
    private static final int MESSAGE_SHOW_TOAST = 1;

    /**
     * Bundle keys that newInstance writes and initWebView reads back.
     */
    private static final String KEY_GAME_ORDER_ID = "key_for_game_order_id";
    private static final String KEY_ROLE_ID       = "key_for_game_role_id";
    private static final String KEY_SERVER_ID     = "key_for_game_server_id";
    private static final String KEY_GAME_EXT      = "key_for_game_ext";
    private static final String LOG_TAG = "InlineWebPayDialogFragment";

    private static final String BRIDGE_NAME = "XDInlineWebPay";

    private ImageView ivClose;
    private TDSWebView webContainer;
    private LinearLayout llWebError;

    private String gameOrderId;
    private String roleId;
    private String serverId;
    private String gameExt;
    /**
     * Starts as the argument URL and is then replaced by every URL passed to
     * shouldOverrideUrlLoading, so a retry reloads the last page navigated to.
     */
    private String currentLoadUrl;
    /**
     * Created at the end of initView on the main thread, so its messages are handled on the main
     * looper.
     */
    private MyHandler mainThreadHandler;

    /**
     * Held only as a field, not in the arguments Bundle; newInstance sets it right after the
     * arguments.
     */
    private XDGPaymentCallback<Object> paymentCallback;

    /**
     * Null values are left out of the Bundle, and initWebView later reads any missing key as "".
     */
    public static InlineWebPayDialogFragment newInstance(String payUrl, String gameOrderId, String roleId,String serverId, String gameExt, XDGPaymentCallback<Object> callback) {
        InlineWebPayDialogFragment fragment = new InlineWebPayDialogFragment();
        Bundle bundle = new Bundle();
        if (payUrl != null) {
            bundle.putString("argument_url", payUrl);
        }
        if (gameOrderId != null) {
            bundle.putString(KEY_GAME_ORDER_ID, gameOrderId);
        }
        if (roleId != null) {
            bundle.putString(KEY_ROLE_ID, roleId);
        }
        if (serverId != null) {
            bundle.putString(KEY_SERVER_ID, serverId);
        }
        if (gameExt != null) {
            bundle.putString(KEY_GAME_EXT, gameExt);
        }
        fragment.setArguments(bundle);
        fragment.setPaymentCallback(callback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.xdgThemeFullScreenDialog);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.xd.intl.payment.R.layout.dialog_inline_web_pay, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initView(view);
        // This static WebView setting applies to every WebView in the app process, not only this
        // one.
        TDSWebView.setWebContentsDebuggingEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog and its window exist only from onStart on; if either is missing, the
        // animation is skipped.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setWindowAnimations(R.style.xdgThemeBottomInAndOutFullScreenDialog);
    }

    @Override
    public void initView(final View root) {
        super.initView(root);
        ivClose = root.findViewById(com.xd.intl.payment.R.id.iv_close);
        webContainer = root.findViewById(com.xd.intl.payment.R.id.web_container);
        llWebError = root.findViewById(com.xd.intl.payment.R.id.ll_web_error);
        TextView failTips = root.findViewById(com.xd.intl.payment.R.id.tv_error_tips);
        failTips.setText(Res.getStringValue(getActivity(), "tds_network_error_retry"));

        initWebView();
        ivClose.setOnClickListener(this);
        llWebError.setOnClickListener(this);

        mainThreadHandler = new MyHandler(this);
    }

    /**
     * 初始化 webview
     */
    private void initWebView() {
        // If the activity is gone, no client, bridge or page load is set up.
        if (ActivityUtils.isActivityNotAlive(getActivity())) {
            return;
        }

        webContainer.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onPageLoadingCompleted() {
                // Dismisses the loading toast shown by loadWebUrl or by a retry.
                TDSToastManager.instance().dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Returning false lets the WebView load the URL itself; recording it here lets a
                // retry reload it.
                currentLoadUrl = url;
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {
            }

            @Override
            public void showErrorView() {
                TDSToastManager.instance().dismiss();
                // The error view stays visible until tapped; onClick then retries and hides it.
                llWebError.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(String title) {
            }
        });

        // 设置 Java 与 JS 交互桥
        webContainer.addJavascriptInterface(new XDGInlineWebPayJavascriptInterface() {
            // The WebView calls bridge methods on a background thread, so each one only posts a
            // Message; UI work and the order request happen later in MyHandler on the main thread.
            @Override
            @JavascriptInterface
            public void submitOrder(String params) {
                TDSLogger.i("Inline Web pay received message from webView: " + params);
                Message msg = Message.obtain();
                msg.what = MESSAGE_SUBMIT_ORDER;
                msg.obj = params;
                mainThreadHandler.sendMessage(msg);
            }
            @Override
            @JavascriptInterface
            public void showToast(String text) {
                TDSLogger.i("Inline Web pay received message from webView: " + text);
                Message msg = Message.obtain();
                msg.what = MESSAGE_SHOW_TOAST;
                msg.obj = text;
                mainThreadHandler.sendMessage(msg);
            }
        }, BRIDGE_NAME);

        // Without arguments the fields stay null and no page is loaded.
        Bundle data = getArguments();
        if (data != null) {
            currentLoadUrl = data.getString("argument_url", "");
            gameOrderId = data.getString(KEY_GAME_ORDER_ID, "");
            roleId = data.getString(KEY_ROLE_ID, "");
            serverId = data.getString(KEY_SERVER_ID, "");
            gameExt = data.getString(KEY_GAME_EXT, "");
            loadWebUrl();
        }
    }

    private void loadWebUrl() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // An empty URL loads nothing and shows no loading toast.
        if (!TextUtils.isEmpty(currentLoadUrl)) {
            webContainer.loadUrl(currentLoadUrl);
            TDSToastManager.instance().showLoading(activity);
        }
    }

    private void createInternalWebPayOrder(String params) {
        // When the helper returns true this submit is dropped, so a page that submits again
        // quickly does not start a second order.
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return;
        }
        InlineWebPayJsCallbackParams jsParams = null;
        // Malformed JSON is caught and leaves jsParams null; Gson also returns null for a null or
        // empty string, and both cases end in the pay-fail toast.
        try {
            jsParams = new Gson().fromJson(params, InlineWebPayJsCallbackParams.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (jsParams == null) {
            TDSToastManager.instance().showShortMessage(getActivity(), Res.getStringValue(getActivity(), "tds_pay_fail"));
            TDSLogger.e("handle web order params error, params is null");
            return;
        }

        // The request runs on an IO thread and the result is delivered on the main thread. Any
        // exception thrown while building the request reaches the catch in MyHandler and is only
        // logged.
        TDSGlobalPaymentComponent.getInstance().createInlinePayOrder(
                roleId,
                serverId,
                jsParams.channelType,
                jsParams.currency,
                0,
                gameOrderId,
                1,
                jsParams.productSkuCode,
                gameExt,
                GlobalUserStore.INSTANCE.getCurrentXDUser().getId(),
                jsParams.subChannelCode,
                jsParams.region,
                jsParams.price,
                jsParams.priceAmountMicros).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<CheckPayResult>(new CallbackStub<CheckPayResult>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Shown when the subscription starts and dismissed at the start of
                        // onCallback.
                        TDSToastManager.instance().showLoading(getActivity());
                    }

                    @Override
                    public void onCallback(CheckPayResult checkPayResult, XDGError error) {
                        TDSLogger.i("create inline web pay order result: " + checkPayResult);
                        TDSToastManager.instance().dismiss();
                        // Success needs both a result and no error. On success the raw params are
                        // saved, the third-party pay dialog receives the same paymentCallback, and
                        // this dialog closes; on failure the dialog stays open so the user can
                        // submit again.
                        if (checkPayResult != null && error == null) {
                            // 存储当次请求的入参
                            InlineWebPayConfig.getInstance().saveUserSelectedParams(params);
                            // 打开第三方支付
                            ThirdWebPayDialogFragment dialogFragment = ThirdWebPayDialogFragment.newInstance(
                                    checkPayResult.payUrl, checkPayResult.tradeNo, paymentCallback);
                            if (!dialogFragment.isAdded()) {
                                Activity activity = getActivity();
                                // If the activity is gone, the third-party dialog is not shown,
                                // but this dialog is still dismissed below.
                                if (activity != null) {
                                    dialogFragment.show(activity.getFragmentManager(), ThirdWebPayDialogFragment.class.getSimpleName());
                                }
                            }
                            // 关闭自己
                            dismissAllowingStateLoss();
                        } else {
                            TDSToastManager.instance().showShortMessage(getActivity(), Res.getStringValue(getActivity(), "tds_pay_fail"));
                            TDSLogger.e(error != null ? error.getMessage() : "create inline web pay, result is null");
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // The cancel result (code 1) is sent only while the activity is alive, but the dialog is
        // dismissed either way. dismissAllowingStateLoss also works after the state has been
        // saved.
        if (v == ivClose) {
            Activity activity = getActivity();
            if (ActivityUtils.isActivityAlive(activity)) {
                TDSToastManager.instance().showShortMessage(getActivity(), Res.getStringValue(activity, "tds_pay_cancel"));
                // 通知用户取消
                if (paymentCallback != null) {
                    XDGPaymentResult result = new XDGPaymentResult(1, "cancel payment by user");
                    paymentCallback.onPaymentCallback(result, null);
                } else {
                    TDSLogger.e("PaymentCallback is null, can't notify the result");
                }
            }
            dismissAllowingStateLoss();
        } else if (v == llWebError) {
            Activity activity = getActivity();
            if (ActivityUtils.isActivityNotAlive(activity)) {
                return;
            }

            loadWebUrl();
            llWebError.setVisibility(View.GONE);
            TDSToastManager.instance().showLoading(activity);
        }
    }

    public void setPaymentCallback(XDGPaymentCallback<Object> callback) {
        this.paymentCallback = callback;
    }

    /**
     * Static, with only a weak reference to the fragment, so pending messages do not keep a
     * dismissed fragment alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<InlineWebPayDialogFragment> mDialogRef;

        public MyHandler(InlineWebPayDialogFragment dialogFragment) {
            mDialogRef = new WeakReference<>(dialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            InlineWebPayDialogFragment dialogFragment = mDialogRef.get();
            if (dialogFragment == null) {
                return;
            }
            // Unknown codes are ignored. Each case catches its own exceptions, including a bad
            // cast of msg.obj, so one failing bridge call does not crash the main thread.
            switch (msg.what) {
                case MESSAGE_SUBMIT_ORDER:
                    try {
                        String params = (String) msg.obj;
                        dialogFragment.createInternalWebPayOrder(params);
                    } catch (Exception e) {
                        TDSLogger.e(e.getMessage());
                    }
                    break;
                case MESSAGE_SHOW_TOAST:
                    try {
                        String text = (String) msg.obj;
                        TDSToastManager.instance().showShortMessage(dialogFragment.getActivity(), text);
                    } catch (Exception e) {
                        TDSLogger.e(e.getMessage());
                    }
                    break;
            }
        }
    }
}
