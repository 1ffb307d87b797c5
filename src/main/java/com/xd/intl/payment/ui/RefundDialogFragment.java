/*
 * Lists the user's refunded orders and lets them pay for each one again, answering a single
 * callback when the dialog closes. The adapter pushes each "repay" tap into an RxJava subject, and
 * the subscription made in onCreateView hands it to repay, which starts a product payment. A
 * successful payment removes that order from the adapter, and once the list is empty the dialog
 * answers and dismisses itself. The close button goes through the same answer step. The answered
 * flag makes sure only the first of these two paths reaches the callback.
 */
package com.xd.intl.payment.ui;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.UIUtils;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.payment.XDGPayment;
import com.xd.intl.payment.adapter.RefundListAdapter;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.models.RepayAction;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

/**
 * The user's refunded orders. "Repay" pays the order's product again; a repaid order leaves the
 * list. Closing answers the callback: 0 when no order is left, else -1.
 */
public class RefundDialogFragment extends DialogFragment {
    public static final String TAG = "RefundDialogFragment";

    private List<RefundDetails> refunds = new ArrayList<>();
    private XDGPaymentCallback<Object> callback;
    private RefundListAdapter adapter;
    private Disposable repaySubscription;
    private boolean answered;

    /**
     * The list and callback are set straight on the fields, and onCreateView later gives that list
     * to the adapter.
     */
    public static RefundDialogFragment newInstance(ArrayList<RefundDetails> refunds, XDGPaymentCallback<Object> callback) {
        RefundDialogFragment fragment = new RefundDialogFragment();
        fragment.refunds = refunds;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Turning off cancel means the back key and taps outside can't dismiss the dialog, which
        // would skip answer(); closing goes through the close button or an emptied list.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.content.Context context = inflater.getContext();
        // pad is 16dp, and pad / 2 gives the 8dp top spacing used for the tips and the close
        // button.
        int pad = UIUtils.INSTANCE.dp2px(context, 16f);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(UIUtils.INSTANCE.dp2px(context, 8f));
        root.setBackground(bg);

        TextView title = new TextView(context);
        title.setText(Res.getStringValue(context, "tds_refund_title"));
        title.setTextSize(16f);
        title.setTextColor(Color.parseColor("#222222"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView tips = new TextView(context);
        tips.setText(Res.getStringValue(context, "tds_refund_tips"));
        tips.setTextSize(13f);
        tips.setPadding(0, pad / 2, 0, 0);
        root.addView(tips);

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RefundListAdapter(refunds);
        // The adapter emits a RepayAction into this subject for each tap, and the subscription
        // below routes every one of them to repay. onDestroyView disposes of it.
        PublishSubject<RepayAction> repays = PublishSubject.create();
        adapter.bindSubject(repays);
        repaySubscription = repays.subscribe(this::repay);
        list.setAdapter(adapter);
        // The list has a fixed height of 240dp, so long lists scroll inside it and don't push the
        // close button off screen.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.INSTANCE.dp2px(context, 240f)));

        TextView close = new TextView(context);
        close.setTag("close");
        close.setText(Res.getStringValue(context, "tds_close"));
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, pad / 2, 0, 0);
        close.setOnClickListener(v -> {
            // Answer comes before dismiss so the callback is built from the adapter's item count
            // while the dialog is still set up.
            answer();
            dismissAllowingStateLoss();
        });
        root.addView(close);
        return root;
    }

    private void repay(RepayAction action) {
        final RefundDetails details = action.refundDetails;
        // Pays for the refunded order's product again, passing the order's own channel, currency,
        // out-trade number and product.
        XDGPayment.payWithProduct(details.channelId, details.channelType, details.currency, details.outTradeNo,
                details.productId, new XDGPaymentCallback<Object>() {
                    @Override
                    public void onPaymentCallback(XDGPaymentResult result, Object data) {
                        if (result.code == 0) {
                            // The removal key is built from the same order's trade number,
                            // out-trade number and product ID.
                            adapter.removeItem(new XDGOrderInfo(details.tradeNo, details.outTradeNo, details.productId));
                            // When the last order is repaid, the dialog answers with code 0 and
                            // closes by itself, without the user pressing close.
                            if (adapter.getItemCount() == 0) {
                                answer();
                                dismissAllowingStateLoss();
                            }
                        } else if (getActivity() != null) {
                            TDSToastManager.instance().showShortMessage(getActivity(),
                                    Res.getStringValue(getActivity(), "tds_pay_fail"));
                        }
                    }
                });
    }

    private void answer() {
        // A missing callback or one that was already answered returns early, so closing after the
        // list empties doesn't answer a second time.
        if (answered || callback == null) return;
        answered = true;
        if (adapter.getItemCount() == 0) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(0, null), null);
        } else {
            // If items remain the code is -1, and the count goes into the message. For example, 2
            // orders left gives "2 refunded orders not repaid".
            callback.onPaymentCallbackReal(new XDGPaymentResult(-1, adapter.getItemCount() + " refunded orders not repaid"), null);
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing stops later taps from reaching repay once the view is gone. A payment that is
        // already running still delivers its own callback.
        if (repaySubscription != null) repaySubscription.dispose();
        super.onDestroyView();
    }
}
