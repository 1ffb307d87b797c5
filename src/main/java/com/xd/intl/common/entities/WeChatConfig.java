/*
 * Holds the WeChat app id, read by Gson from "app_id".
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

public class WeChatConfig {
    @SerializedName("app_id")
    public String appId;
}
