// Stands in for Google Play Billing (com.android.billingclient:billing), which is not served: a plain
// stand-in with only what com.xd.intl.payment calls. It connects, has no Play catalog and no
// purchases, and answers every purchase as unpaid (billing unavailable).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
