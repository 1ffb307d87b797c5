// Stands in for Google Play Billing (com.android.billingclient:billing), which is not served: a plain
// stand-in with only what com.xd.intl.payment calls. It connects, has no Play catalog and no
// purchases, and answers every purchase as unpaid (billing unavailable).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
