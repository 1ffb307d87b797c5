/*
 * Exposes the payment SDK's operations as static entry points, tagged with
 * @IscService("XDPayment") and a per-method @IscMethod name. Most methods pass their arguments
 * unchanged to the same-named static method of XDGPayment and hand the caller's callback straight
 * through, so results arrive later on that callback. Two methods differ: the
 * incomplete-transaction upload runs on the TDSGlobalPaymentComponent singleton, and the refund
 * check wraps its callback so it reports a Boolean. No state is kept here.
 */
package com.xd.intl.payment;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.XDGTransactionInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.List;

@IscService("XDPayment")
public class IscXDPaymentService {

    /**
     * Forwards the Activity to XDGPayment.init; there is no callback, so nothing about the outcome
     * is reported to the caller here.
     */
    @IscMethod("init")
    public static void init(Activity activity) {
        XDGPayment.init(activity);
    }

    /**
     * Arguments keep their order on the way through; the callback gets an XDGPaymentResult and an
     * untyped Object payload.
     */
    @IscMethod("payWithProduct")
    public static void payWithProduct(String channelId,
                                      String channelType,
                                      String currency,
                                      String outTradeNo,
                                      String productId,
                                      XDGPaymentCallback<Object> callback) {
        XDGPayment.payWithProduct(channelId, channelType, currency, outTradeNo, productId, callback);
    }

    /**
     * Unlike payWithProduct, this form also carries an explicit amount as a double and an
     * outUserId, both passed as given.
     */
    @IscMethod("payWithWeb")
    public static void payWithWeb(String channelId, String channelType, String currency, double amount, String outTradeNo, String outUserId, String productId,
                                  XDGPaymentCallback<Object> callback) {
        XDGPayment.payWithWeb(channelId, channelType, currency, amount, outTradeNo, outUserId, productId, callback);
    }

    /**
     * Results arrive as GoogleProductDetails, while queryProductList below delivers ProductSkuInfo
     * for its list.
     */
    @IscMethod("queryWithProductIds")
    public static void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        XDGPayment.queryWithProductIds(productIds, callback);
    }

    @IscMethod("queryRestoredPurchases")
    public static void queryRestoredPurchases(XDGPaymentCallback<List<XDGTransactionInfo>> callback) {
        XDGPayment.queryRestoredPurchases(callback);
    }

    /**
     * The transactionInfo has the same type as the elements queryRestoredPurchases delivers; the
     * remaining order fields match payWithProduct's parameters.
     */
    @IscMethod("restorePurchase")
    public static void restorePurchase(XDGTransactionInfo transactionInfo, String channelId, String channelType, String currency, String outTradeNo, String productId, XDGPaymentCallback<Object> paymentCallback) {
        XDGPayment.restorePurchase(transactionInfo, channelId, channelType, currency, outTradeNo, productId, paymentCallback);
    }

    @IscMethod("queryProductList")
    public static void queryProductList(List<String> productList, XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        XDGPayment.queryProductList(productList, callback);
    }

    /**
     * Takes no arguments and gives no callback, and the work runs on
     * TDSGlobalPaymentComponent.getInstance() rather than XDGPayment.
     */
    @IscMethod("checkIncompleteTransaction4Upload")
    public static void checkIncompleteTransaction4Upload() {
        TDSGlobalPaymentComponent.getInstance().checkIncompleteTransaction4Upload();
    }

    @IscMethod("checkRefundStatusWithUI")
    public static void checkRefundStatusWithUI(Callback<Boolean> callback) {
        // Adapts the payment callback to the common Callback<Boolean>. Code 0 gives true with a
        // null error. Any other code gives false with an XDGError carrying that code and its
        // debugMessage. The payload data is dropped.
        XDGPayment.checkRefundStatusWithUI(new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, Object data) {
                if (result.code == 0) {
                    callback.onCallback(true, null);
                } else {
                    callback.onCallback(false, new XDGError(result.code, result.debugMessage));
                }
            }
        });
    }
}
