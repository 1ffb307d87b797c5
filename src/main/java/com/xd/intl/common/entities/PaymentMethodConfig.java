package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

/**
 * A payment method the server offers; a higher weight is shown first.
 */
public class PaymentMethodConfig {
    @SerializedName("channelType")
    private int channelType;
    @SerializedName("weight")
    private int weight;
    @SerializedName("isRecommend")
    private boolean isRecommend;

    public int getChannelType() {
        return channelType;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isRecommend() {
        return isRecommend;
    }
}
