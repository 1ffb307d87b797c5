package com.xd.intl.payment.callback;

import android.os.Handler;
import android.os.Looper;

import com.xd.intl.common.utils.XDLogger;
import com.xd.intl.payment.wallet.XDGPaymentResult;

/**
 * The answer of a payment call. The payment code reports through onPaymentCallbackReal, which
 * logs the result and delivers it on the main thread.
 */
public abstract class XDGPaymentCallback<T> {

    public abstract void onPaymentCallback(XDGPaymentResult result, T data);

    @SuppressWarnings("unchecked")
    public void onPaymentCallbackReal(final XDGPaymentResult result, final Object data) {
        XDLogger.i("payment result: " + result);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onPaymentCallback(result, (T) data);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> onPaymentCallback(result, (T) data));
        }
    }
}
