/*
 * Base class for paying in a channel's own app. pay sends the common order fields plus this
 * channel's type and name to the server. On success it keeps the purchase and calls the subclass's
 * goRealPay with the server's orderInfo. On a server error it answers the callback with the
 * error's code and message and never calls goRealPay.
 */
package com.xd.intl.payment.api;

import android.app.Activity;

import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.Map;


/**
 * Payment in a channel's app: pay creates the order of this channel on the server, keeps the
 * purchase it is for, and hands the server's order string to goRealPay, which pays it in the app
 * and reports the result.
 */
public abstract class AbsPayTask {
    /**
     * Set only after the order exists and before goRealPay, so the subclass can report it; it
     * holds the server's trade number and amount together with the game's order number.
     */
    protected XDGPurchaseEventParametersBean purchaseEventParametersBean;

    public abstract String getPayChannelName();

    public abstract int getPayChannelType();

    protected abstract void goRealPay(Activity activity, String orderInfoStr, XDGPaymentCallback<Object> paymentCallback);

    public void pay(final Activity activity, final String channelId, final String channelType, final String currency,
                    final String outTradeNo, final String productId, final XDGPaymentCallback<Object> paymentCallback) {
        Map<String, Object> params = TDSGlobalPaymentComponent.orderParams(channelId, channelType, currency, outTradeNo, productId);
        // These two keys are added to the fields orderParams builds.
        params.put("payChannelType", getPayChannelType());
        params.put("payType", getPayChannelName());
        TDSGlobalPaymentComponent.subscribe(PaymentApi.createOrder(params), new Callback<CheckPayResult>() {
            @Override
            public void onCallback(CheckPayResult result, XDGError error) {
                if (error != null) {
                    paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(error.getCode(), error.getMessage()), null);
                    return;
                }
                purchaseEventParametersBean = new XDGPurchaseEventParametersBean(result.tradeNo, outTradeNo,
                        productId, result.amount, currency, getPayChannelName());
                // From here on, the subclass is responsible for answering the callback.
                goRealPay(activity, result.orderInfo, paymentCallback);
            }
        });
    }
}
