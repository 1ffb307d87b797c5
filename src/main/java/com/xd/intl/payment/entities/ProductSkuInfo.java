/*
 * Plain fields filled from the payment server's product list.
 */
package com.xd.intl.payment.entities;

/**
 * A product as the payment server sells it.
 */
public class ProductSkuInfo {
    public String productSkuCode;
    public String productName;
    public String currency;
    public String price;
    public long priceAmountMicros;

    /**
     * Leaves out priceAmountMicros.
     */
    @Override
    public String toString() {
        return "ProductSkuInfo{productSkuCode='" + productSkuCode + "', productName='" + productName
                + "', currency='" + currency + "', price='" + price + "'}";
    }
}
