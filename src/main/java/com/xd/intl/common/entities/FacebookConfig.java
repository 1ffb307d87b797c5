/*
 * Holds the facebook part of the config, which is its app_id.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

public class FacebookConfig {
    @SerializedName("app_id")
    public String appId;
}
