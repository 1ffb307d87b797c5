package com.xd.intl.payment.api;

import android.text.TextUtils;

import com.xd.intl.common.net.Api;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.OrderStatusData;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/**
 * Requests of the payment module to the SDK server, on the SDK's HTTP client.
 */
public class PaymentApi {

    private static PaymentApiService service() {
        return Api.getInstance().create(PaymentApiService.class);
    }

    /** Creates an order of the payment server; the params name the product, channel and buyer. */
    public static Observable<CheckPayResult> createOrder(Map<String, Object> params) {
        return service().createOrder(params);
    }

    public static Observable<OrderStatusData> queryOrderStatus(String tradeNo) {
        return service().queryOrderStatus(tradeNo);
    }

    /** Hands a Google Play purchase to the server, which checks it and delivers the order. */
    public static Observable<XDGOrderInfo> verifyGooglePurchase(Map<String, Object> params) {
        return service().verifyGooglePurchase(params);
    }

    public static Observable<List<ProductSkuInfo>> queryProducts(List<String> productIds) {
        return service().queryProducts(TextUtils.join(",", productIds));
    }

    /** The current user's refunded orders. */
    public static Observable<List<RefundDetails>> queryRefundOrders() {
        return service().queryRefundOrders();
    }
}
