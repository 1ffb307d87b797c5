package com.xd.intl.payment.entities;

/**
 * What the inline web pay page submits: the chosen channel, the product and its price.
 */
public class InlineWebPayJsCallbackParams {
    public int channelType;
    public String subChannelCode;
    public String currency;
    public String productSkuCode;
    public String region;
    public String price;
    public long priceAmountMicros;
}
