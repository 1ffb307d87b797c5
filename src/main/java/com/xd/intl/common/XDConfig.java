/*
 * Gson fills these public fields from the snake_case keys. The server's TDSConfig has fields of
 * the same names for appId, the URLs, the bind entries, the flags and webWhiteList. getRegionType
 * turns the free-text region into the enum.
 */
package com.xd.intl.common;

import com.google.gson.annotations.SerializedName;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.entities.AppleConfig;
import com.xd.intl.common.entities.FacebookConfig;
import com.xd.intl.common.entities.LineConfig;
import com.xd.intl.common.entities.TapSdkConfig;
import com.xd.intl.common.entities.TikTokConfig;
import com.xd.intl.common.entities.WeChatConfig;

import java.util.List;

/**
 * The SDK config: read from assets/XDConfig.json, then partly replaced by the server's config.
 */
public class XDConfig {
    @SerializedName("client_id")
    public String clientId;
    /** "CN" for mainland China; anything else is the global deployment. */
    @SerializedName("region_type")
    public String regionType;
    /** The SDK server's base URL; empty means the region's default host. */
    @SerializedName("server_url")
    public String serverUrl;
    @SerializedName("app_id")
    public String appId;
    @SerializedName("server_region")
    public String serverRegion;
    @SerializedName("report_url")
    public String reportUrl;
    @SerializedName("logout_url")
    public String logoutUrl;
    @SerializedName("web_pay_url")
    public String webPayUrl;
    /**
     * Stays null when the key is absent.
     */
    @SerializedName("bind_entries")
    public List<String> bindEntryList;
    @SerializedName("bind_entries_config")
    public List<TDSConfig.BindEntriesConfig> bindEntriesConfig;
    /**
     * A missing key leaves false, as for the other boolean flags.
     */
    @SerializedName("enable_tap_post_auth")
    public boolean enableTapPostAuth;
    @SerializedName("enable_douyin_cps")
    public boolean enableDouYinCPS;
    @SerializedName("enable_douyin_cps_report")
    public boolean enableDouYinCPSReport;
    @SerializedName("web_white_list")
    public List<String> webWhiteList;
    /**
     * Stays null when the file has no tapsdk part, as do the other platform parts.
     */
    @SerializedName("tapsdk")
    public TapSdkConfig tapSdkConfig;
    @SerializedName("line")
    public LineConfig lineConfig;
    @SerializedName("facebook")
    public FacebookConfig facebookConfig;
    @SerializedName("apple")
    public AppleConfig appleConfig;
    @SerializedName("wechat")
    public WeChatConfig weChatConfig;
    @SerializedName("tiktok")
    public TikTokConfig tikTokConfig;

    public RegionType getRegionType() {
        // "cn" and "Cn" also give CN. Null, empty or any other text gives GLOBAL, because
        // equalsIgnoreCase called on the literal accepts null.
        return "CN".equalsIgnoreCase(regionType) ? RegionType.CN : RegionType.GLOBAL;
    }
}
