/*
 * Holds the line part of the config, which is its channel_id.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

public class LineConfig {
    @SerializedName("channel_id")
    public String channelId;
}
