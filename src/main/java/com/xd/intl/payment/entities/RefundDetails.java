/*
 * Holds one refund record in public mutable fields, with equals and hashCode based on all ten
 * fields and a clone that copies each field into a fresh instance. Two records with identical
 * fields count as equal, which matters where lists remove entries by equals.
 */
package com.xd.intl.payment.entities;

import java.util.Objects;

public class RefundDetails implements Cloneable {
    public String tradeNo;
    public String productId;
    public String currency;
    public String outTradeNo;
    public double refundAmount;
    // 1 可补单
    public int supplyStatus;
    // 1: iOS
    public int platform;
    public String channelId;
    public String channelType;

    public String price;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RefundDetails details = (RefundDetails) o;
        // refundAmount goes through Double.compare, so NaN equals NaN and 0.0 differs from -0.0;
        // the int fields are boxed by Objects.equals and compared by value.
        return Double.compare(details.refundAmount, refundAmount) == 0 && Objects.equals(tradeNo, details.tradeNo) && Objects.equals(productId, details.productId) && Objects.equals(currency, details.currency) && Objects.equals(supplyStatus, details.supplyStatus) && Objects.equals(platform, details.platform) && Objects.equals(channelId, details.channelId) && Objects.equals(channelType, details.channelType) && Objects.equals(outTradeNo, details.outTradeNo) && Objects.equals(price, details.price);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the contract; changing a field after storing the
        // object in a hash set changes its hash.
        return Objects.hash(tradeNo, productId, currency, outTradeNo, refundAmount, supplyStatus, platform, channelId, channelType, price);
    }

    @Override
    public String toString() {
        // The text labels tradeNo as orderId and refundAmount as amount, and quotes the int fields
        // status and platform.
        return "RefundDetails{" +
                "orderId='" + tradeNo + '\'' +
                ", productId='" + productId + '\'' +
                ", currency='" + currency + '\'' +
                ", outTradeNo='" + outTradeNo + '\'' +
                ", amount=" + refundAmount +
                ", status='" + supplyStatus + '\'' +
                ", platform='" + platform + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelType='" + channelType + '\'' +
                ", price='" + price + '\'' +
                '}';
    }

    @Override
    public RefundDetails clone() {
        // Builds a new object instead of calling super.clone(), so no CloneNotSupportedException
        // can occur; the String fields are shared, and since String is immutable the copy cannot
        // be altered through them.
        final RefundDetails clonedObj = new RefundDetails();
        clonedObj.tradeNo = tradeNo;
        clonedObj.productId = productId;
        clonedObj.currency = currency;
        clonedObj.outTradeNo = outTradeNo;
        clonedObj.refundAmount = refundAmount;
        clonedObj.supplyStatus = supplyStatus;
        clonedObj.platform = platform;
        clonedObj.channelId = channelId;
        clonedObj.channelType = channelType;
        clonedObj.price = price;
        return clonedObj;
    }
}
