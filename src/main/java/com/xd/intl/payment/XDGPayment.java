/*
 * Static payment entry point. Each method passes its arguments unchanged to the single
 * TDSGlobalPaymentComponent, which chooses between Google Play and the CN methods and answers on
 * the main thread. Calling init first connects billing early outside CN; the other calls connect
 * it themselves when they need it.
 */
package com.xd.intl.payment;

import android.app.Activity;

import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.XDGTransactionInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;

import java.util.List;

/**
 * The payment module's entry: each call goes to TDSGlobalPaymentComponent.
 */
public class XDGPayment {

    /**
     * Only outside CN does this start the Google Play billing connection.
     */
    public static void init(Activity activity) {
        TDSGlobalPaymentComponent.getInstance().init(activity);
    }

    /**
     * The region setting at call time picks the route; on Google Play, a success carries the
     * server's XDGOrderInfo.
     */
    public static void payWithProduct(String channelId, String channelType, String currency, String outTradeNo,
                                      String productId, XDGPaymentCallback<Object> callback) {
        TDSGlobalPaymentComponent.getInstance().payWithProduct(channelId, channelType, currency, outTradeNo, productId, callback);
    }

    /**
     * Opens the configured web pay page in a dialog, with the amount and order in the page's URL.
     */
    public static void payWithWeb(String channelId, String channelType, String currency, double amount, String outTradeNo,
                                  String outUserId, String productId, XDGPaymentCallback<Object> callback) {
        TDSGlobalPaymentComponent.getInstance().payWithWeb(channelId, channelType, currency, amount, outTradeNo, outUserId,
                productId, callback);
    }

    /**
     * Asks Google Play, not the server, for the details of these product ids.
     */
    public static void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        TDSGlobalPaymentComponent.getInstance().queryWithProductIds(productIds, callback);
    }

    /**
     * Lists Play purchases still in the PURCHASED state without verifying them; pass one to
     * restorePurchase to have it delivered.
     */
    public static void queryRestoredPurchases(XDGPaymentCallback<List<XDGTransactionInfo>> callback) {
        TDSGlobalPaymentComponent.getInstance().queryRestoredPurchases(callback);
    }

    /**
     * The server checks the given purchase and delivers it, then it is consumed.
     */
    public static void restorePurchase(XDGTransactionInfo transactionInfo, String channelId, String channelType,
                                       String currency, String outTradeNo, String productId,
                                       XDGPaymentCallback<Object> paymentCallback) {
        TDSGlobalPaymentComponent.getInstance().restorePurchase(transactionInfo, channelId, channelType, currency,
                outTradeNo, productId, paymentCallback);
    }

    /**
     * Asks the payment server for its products, unlike queryWithProductIds, which asks Play.
     */
    public static void queryProductList(List<String> productList, XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        TDSGlobalPaymentComponent.getInstance().queryProductList(productList, callback);
    }

    /**
     * Answers 0 at once when there are no refunded orders; otherwise it answers after the refund
     * list closes.
     */
    public static void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback) {
        TDSGlobalPaymentComponent.getInstance().checkRefundStatusWithUI(callback);
    }
}
