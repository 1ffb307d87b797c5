/*
 * The TapSDK settings, read by Gson from snake-case JSON keys, with the analytics settings nested
 * under "db_config" as a TapDBConfig.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TapSdkConfig {
    @SerializedName("client_id")
    public String clientId;
    @SerializedName("client_token")
    public String clientToken;
    @SerializedName("server_url")
    public String serverUrl;
    @SerializedName("permissions")
    public List<String> permissionList;
    @SerializedName("db_config")
    public TapDBConfig evsaNorConfig;
}
