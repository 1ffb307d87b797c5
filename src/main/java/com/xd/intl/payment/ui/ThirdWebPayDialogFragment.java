/*
 * Shows a payment channel's page full screen from a URL and reports the result from the server,
 * not from the page. The pay URL and trade number travel in the fragment arguments, and the
 * callback is kept in a field. initView wires the web view, loads the URL and shows a loading
 * toast, which is cleared once the page finishes or fails. Tapping the error view reloads the
 * page. The close icon queries the order status off the main thread. A paid order gives code 0
 * with the trade number, anything else gives code 1, and the dialog dismisses itself in both
 * cases.
 */
package com.xd.intl.payment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xd.intl.common.R;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.common.widget.WebViewDialogFragment;
import com.xd.intl.payment.api.PaymentApi;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.OrderStatusData;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The pay page of the channel the inline web pay page chose. Closing it asks the server for the
 * order's status: a paid order is reported as success (with the order), any other as a cancel.
 */
public class ThirdWebPayDialogFragment extends WebViewDialogFragment {
    private static final String KEY_PAY_URL = "pay_url";
    private static final String KEY_TRADE_NO = "trade_no";

    private XDGPaymentCallback<Object> paymentCallback;
    private TDSWebView webView;
    private View netErrorView;

    public static ThirdWebPayDialogFragment newInstance(String payUrl, String tradeNo, XDGPaymentCallback<Object> callback) {
        ThirdWebPayDialogFragment fragment = new ThirdWebPayDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PAY_URL, payUrl);
        bundle.putString(KEY_TRADE_NO, tradeNo);
        fragment.setArguments(bundle);
        fragment.paymentCallback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen style without a frame, plus turning off cancel, means the close icon is
        // the only way out on screen, and it always checks the order status before closing.
        setStyle(STYLE_NO_FRAME, R.style.xdgThemeFullScreenDialog);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.xd.intl.payment.R.layout.xdg_dialog_web_pay_cn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initView(view);
    }

    @Override
    public void initView(View root) {
        // The base class sets up its own views first, and then this method looks up the pay
        // layout's views.
        super.initView(root);
        ImageView ivClose = root.findViewById(com.xd.intl.payment.R.id.iv_close);
        webView = root.findViewById(com.xd.intl.payment.R.id.web_container);
        netErrorView = root.findViewById(com.xd.intl.payment.R.id.netErrorView);
        TextView netErrorTextView = root.findViewById(com.xd.intl.payment.R.id.netErrorTextView);
        netErrorTextView.setText(Res.getStringValue(getActivity(), "tds_network_error_retry"));
        final TextView tvTitle = root.findViewById(com.xd.intl.payment.R.id.tv_title);
        webView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // This returns false for every URL, so no redirect from the channel's page is
                // intercepted here.
                return false;
            }

            @Override
            public void onPageLoadingCompleted() {
                // This clears the loading toast that load() showed.
                TDSToastManager.instance().dismiss();
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {
            }

            @Override
            public void onReceivedTitle(String title) {
                tvTitle.setText(title);
            }

            @Override
            public void showErrorView() {
                TDSToastManager.instance().dismiss();
                // A failed load replaces the loading toast with the error view. Tapping that view
                // hides it and calls load() again.
                netErrorView.setVisibility(View.VISIBLE);
            }
        });
        netErrorView.setOnClickListener(v -> {
            netErrorView.setVisibility(View.GONE);
            load();
        });
        ivClose.setOnClickListener(v -> checkOrderAndClose());
        load();
    }

    private void load() {
        String payUrl = getArguments() != null ? getArguments().getString(KEY_PAY_URL) : null;
        // A missing or empty URL loads nothing and shows no loading toast, so only the close icon
        // does anything.
        if (!TextUtils.isEmpty(payUrl)) {
            webView.loadUrl(payUrl);
            TDSToastManager.instance().showLoading(getActivity());
        }
    }

    private void checkOrderAndClose() {
        // The order's trade number is read from the arguments, and the activity is captured before
        // the request starts.
        final String tradeNo = getArguments() != null ? getArguments().getString(KEY_TRADE_NO) : null;
        final Activity activity = getActivity();
        TDSToastManager.instance().showLoading(activity);
        PaymentApi.queryOrderStatus(tradeNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new Callback<OrderStatusData>() {
                    @Override
                    public void onCallback(OrderStatusData status, XDGError error) {
                        TDSToastManager.instance().dismiss();
                        if (paymentCallback != null) {
                            // A null status, including one from a failed request, counts as a
                            // cancel just like an unpaid order. The error itself is not passed on.
                            if (status != null && status.isSuccess()) {
                                // On success, the order info carries only the trade number; the
                                // other two fields are null.
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(0, "pay success"),
                                        new XDGOrderInfo(tradeNo, null, null));
                            } else {
                                if (activity != null) {
                                    TDSToastManager.instance().showShortMessage(activity, Res.getStringValue(activity, "tds_pay_cancel"));
                                }
                                paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(1, "cancel payment by user"), null);
                            }
                        }
                        // The dialog dismisses whether or not a callback is set. This dismiss
                        // allows state loss because the reply can arrive after the activity has
                        // saved its state.
                        dismissAllowingStateLoss();
                    }
                }));
    }
}
