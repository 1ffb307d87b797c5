package com.xd.intl.payment.models;

import com.xd.intl.payment.entities.RefundDetails;

/**
 * A tap on "repay" for one refunded order.
 */
public class RepayAction {
    public final RefundDetails refundDetails;

    public RepayAction(RefundDetails refundDetails) {
        this.refundDetails = refundDetails;
    }
}
