/*
 * Shows a list of RefundDetails in a RecyclerView with two card kinds. Entries whose platform is 1
 * get a reminder card whose text comes from the string key "tds_refund_ios_pay_tip". All other
 * entries get a card with the trade number, the price and, when supplyStatus is 1, a repay button.
 * Clicking that button emits a RepayAction wrapping the row on the PublishSubject given to
 * bindSubject. Rows leave the list through removeItem, which matches an order's orderId against
 * tradeNo.
 */
package com.xd.intl.payment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xd.intl.common.utils.Res;
import com.xd.intl.payment.R;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.models.RepayAction;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RefundListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; the two values
     * must stay distinct or both rows get the same layout.
     */
    public static int IOS_REFUND_CARD = 2;
    public static int ANDROID_REFUND_CARD = 1;

    /**
     * The constructor and updateRefundDetailsList keep the caller's list by reference without
     * copying it. removeItem removes from that same list.
     */
    List<RefundDetails> data = new ArrayList<>();
    /**
     * Stays null until bindSubject runs, and the click listener calls onNext on it without a
     * check, so binding must come before any repay click.
     */
    private PublishSubject<RepayAction> eventsSubject;

    public RefundListAdapter() {
    }

    public RefundListAdapter(List<RefundDetails> data) {
        this.data = data;
    }

    public void bindSubject(PublishSubject<RepayAction> eventsSubject) {
        this.eventsSubject = eventsSubject;
    }

    /**
     * Picks the first entry whose tradeNo equals orderInfo.orderId; Objects.equals lets two nulls
     * match, and any later duplicates stay in the list.
     */
    public void removeItem(XDGOrderInfo orderInfo) {
        RefundDetails details = null;
        for (RefundDetails d : data) {
            if (Objects.equals(d.tradeNo, orderInfo.orderId)) {
                details = d;
                break;
            }
        }
        // Removal happens after the loop so the for-each iterator is not disturbed; remove uses
        // RefundDetails.equals, which compares every field, and a full refresh is sent even when
        // no match was found.
        if (details != null) {
            data.remove(details);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the list reference and redraws everything; a null list would make getItemCount
     * throw.
     */
    public void updateRefundDetailsList(List<RefundDetails> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        RefundDetails item = data.get(position);
        // Only platform 1 picks the reminder card; any other value, including the default 0, gives
        // the Android card.
        if (item.platform == 1) {
            return IOS_REFUND_CARD;
        }
        return ANDROID_REFUND_CARD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == IOS_REFUND_CARD) {
            return new IOSRefundViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.xdg_pay_itemview_ios_refund_remind, parent, false));
        }
        return new RefundViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.xdg_pay_itemview_refund_product, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RefundDetails refundDetails = data.get(position);
        if (holder instanceof IOSRefundViewHolder) {
            renderIOSRefundRemindCard((IOSRefundViewHolder) holder);
            return;
        }
        renderAndroidRefundCard((RefundViewHolder) holder, refundDetails);
    }

    private void renderIOSRefundRemindCard(IOSRefundViewHolder holder) {
        holder.iosRemindTextView.setText(Res.getStringValue(holder.itemView.getContext(),
                "tds_refund_ios_pay_tip"));
    }

    private void renderAndroidRefundCard(RefundViewHolder holder, final RefundDetails refundDetails) {
        // show Order ID
        holder.orderIdTextView.setText("ID " + refundDetails.tradeNo);
        // show Price
        holder.priceTextView.setText(refundDetails.price);
        // Repay Now Button
        if (1 == refundDetails.supplyStatus) {
            holder.repayTextView.setText(
                    Res.getStringValue(holder.itemView.getContext(), "tds_refund_action")
            );
            holder.repayTextView.setVisibility(View.VISIBLE);
        } else {
            holder.repayTextView.setVisibility(View.GONE);
        }
        // Listen User Click Repay Now
        holder.repayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventsSubject.onNext(new RepayAction(refundDetails));
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private static class RefundViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdTextView;
        TextView priceTextView;
        TextView repayTextView;

        public RefundViewHolder(View itemView) {
            super(itemView);
            orderIdTextView = itemView.findViewById(R.id.orderIdTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            repayTextView = itemView.findViewById(R.id.repayTextView);
        }
    }

    private static class IOSRefundViewHolder extends RecyclerView.ViewHolder {
        TextView iosRemindTextView;

        public IOSRefundViewHolder(View itemView) {
            super(itemView);
            // The reminder text is written into the view with id iv_ios_refund_warning_tips, held
            // as a TextView.
            iosRemindTextView = itemView.findViewById(R.id.iv_ios_refund_warning_tips);
        }
    }
}
