package com.xd.intl.payment.entities;

/**
 * An order of the payment server, as a paid payment reports it: its trade number (orderId), the
 * game's order number and the product.
 */
public class XDGOrderInfo {
    public String orderId;
    public String outTradeNo;
    public String productId;

    public XDGOrderInfo(String orderId, String outTradeNo, String productId) {
        this.orderId = orderId;
        this.outTradeNo = outTradeNo;
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "XDGOrderInfo{orderId='" + orderId + "', outTradeNo='" + outTradeNo + "', productId='" + productId + "'}";
    }
}
