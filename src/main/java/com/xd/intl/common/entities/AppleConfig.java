/*
 * Holds the apple part of the config, which is its service_id.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

public class AppleConfig {
    @SerializedName("service_id")
    public String serviceId;
}
