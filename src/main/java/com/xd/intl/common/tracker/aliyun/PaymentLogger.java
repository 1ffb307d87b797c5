/*
 * Writes payment events to the info log only. Each event is tagged with the region from
 * XDConfigManager, read when the event is logged, and with the device clock in milliseconds.
 */
package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;

/**
 * Payment events for the SDK's event log.
 */
public class PaymentLogger {
    private static final PaymentLogger INSTANCE = new PaymentLogger();

    /**
     * The constructor is private, so the eager instance handed out by getInstance is the only one.
     */
    private PaymentLogger() {
    }

    public static PaymentLogger getInstance() {
        return INSTANCE;
    }

    /** A payment page was shown. */
    public void callPaymentPage() {
        log("call_payment_page");
    }

    private void log(String event) {
        XDLogger.i("[PaymentLogger] event=" + event + ", region="
                + (XDConfigManager.getInstance().isRegionTypeCN() ? "CN" : "Global")
                + ", time=" + System.currentTimeMillis());
    }
}
