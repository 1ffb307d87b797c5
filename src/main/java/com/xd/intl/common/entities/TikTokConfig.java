/*
 * Holds the TikTok client key, read by Gson from "client_key".
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

public class TikTokConfig {
    @SerializedName("client_key")
    public String clientKey;
}
