package com.xd.intl.payment.entities;

import com.android.billingclient.api.Purchase;

/**
 * A Google Play purchase: its Play order id, product, token and time, and the trade number it was
 * bought for (the obfuscated account id of the billing flow).
 */
public class XDGTransactionInfo {
    public String transactionIdentifier;
    public String productId;
    public String purchaseToken;
    public long purchaseTime;
    public String tradeNo;

    public static XDGTransactionInfo from(Purchase purchase) {
        XDGTransactionInfo info = new XDGTransactionInfo();
        info.transactionIdentifier = purchase.getOrderId();
        info.productId = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
        info.purchaseToken = purchase.getPurchaseToken();
        info.purchaseTime = purchase.getPurchaseTime();
        Purchase.AccountIdentifiers ids = purchase.getAccountIdentifiers();
        info.tradeNo = ids != null ? ids.getObfuscatedAccountId() : null;
        return info;
    }
}
