/*
 * Retrofit declarations of the payment endpoints, each returned as an RxJava Observable; the paths
 * are relative to the base URL of the client that PaymentApi gets from Api.
 */
package com.xd.intl.payment.api;

import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.OrderStatusData;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The payment module's endpoints on the SDK server.
 */
public interface PaymentApiService {
    /**
     * The map of order fields is sent as the request body.
     */
    @POST("api/payment/v1/order")
    Observable<CheckPayResult> createOrder(@Body Map<String, Object> params);

    @GET("api/payment/v1/order/status")
    Observable<OrderStatusData> queryOrderStatus(@Query("tradeNo") String tradeNo);

    /**
     * The purchase fields built by verifyAndConsume go as the body.
     */
    @POST("api/payment/v1/google/verify")
    Observable<XDGOrderInfo> verifyGooglePurchase(@Body Map<String, Object> params);

    /**
     * A single query value holding the ids, which PaymentApi joins with commas.
     */
    @GET("api/payment/v1/products")
    Observable<List<ProductSkuInfo>> queryProducts(@Query("productIds") String productIds);

    @GET("api/payment/v1/refund/orders")
    Observable<List<RefundDetails>> queryRefundOrders();
}
