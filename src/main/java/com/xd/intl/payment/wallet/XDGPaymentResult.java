package com.xd.intl.payment.wallet;

/**
 * The outcome of a payment call: code 0 is success, 1 a cancel by the user, anything else a
 * failure; debugMessage tells why.
 */
public class XDGPaymentResult {
    public int code;
    public String debugMessage;

    public XDGPaymentResult(int code, String debugMessage) {
        this.code = code;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return "XDGPaymentResult{code=" + code + ", debugMessage='" + debugMessage + "'}";
    }
}
