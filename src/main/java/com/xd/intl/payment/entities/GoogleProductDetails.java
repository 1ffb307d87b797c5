/*
 * Copies a Play ProductDetails into plain public fields; the price comes from the one-time
 * purchase offer.
 */
package com.xd.intl.payment.entities;

import com.android.billingclient.api.ProductDetails;

/**
 * A Google Play product as the game sees it.
 */
public class GoogleProductDetails {
    public String productId;
    public String title;
    public String description;
    public String price;
    /**
     * The price in millionths of the currency unit, for example 1990000 for 1.99.
     */
    public long priceAmountMicros;
    public String currency;

    public static GoogleProductDetails from(ProductDetails details) {
        GoogleProductDetails product = new GoogleProductDetails();
        product.productId = details.getProductId();
        product.title = details.getTitle();
        product.description = details.getDescription();
        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        // A product without a one-time offer, such as a subscription, keeps a null price and
        // currency and 0 micros.
        if (offer != null) {
            product.price = offer.getFormattedPrice();
            product.priceAmountMicros = offer.getPriceAmountMicros();
            product.currency = offer.getPriceCurrencyCode();
        }
        return product;
    }
}
