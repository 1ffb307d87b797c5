package com.xd.intl.payment.entities;

/**
 * The server's answer to an order creation: the trade number, the page or QR code content to pay
 * it with (payUrl), WeChat's app-pay parameters (orderInfo, a query string), the amount and the
 * order's times (milliseconds) and status polling interval (seconds).
 */
public class CheckPayResult {
    public String tradeNo;
    public String payUrl;
    public String orderInfo;
    public double amount;
    public Long timeExpire;
    public Long nowTime;
    public Integer pollingTime;

    @Override
    public String toString() {
        return "CheckPayResult{tradeNo='" + tradeNo + "', payUrl='" + payUrl + "', amount=" + amount + "}";
    }
}
