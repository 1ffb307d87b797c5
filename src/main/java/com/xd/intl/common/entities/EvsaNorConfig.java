/*
 * The Gson-bound analytics settings, where a missing enable key reads as false.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The event-analytics part of the TapSDK config.
 */
public class EvsaNorConfig {
    @SerializedName("enable")
    public boolean enable;
    @SerializedName("channel")
    public String channel;
    @SerializedName("game_version")
    public String gameVersion;
    /**
     * Through Gson's Object mapping, JSON numbers come back as Double.
     */
    @SerializedName("device_login_properties")
    public Map<String, Object> deviceLoginProperties;
}
