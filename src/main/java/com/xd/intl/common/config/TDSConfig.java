package com.xd.intl.common.config;

import com.google.gson.annotations.SerializedName;
import com.xd.intl.common.entities.PaymentMethodConfig;

import java.util.List;

/**
 * The server's part of the SDK config (the "configs" of the config answer).
 */
public class TDSConfig {
    public String appId;
    public String region;
    public String reportUrl;
    public String logoutUrl;
    public String webPayUrl;
    @SerializedName("bindEntries")
    public List<String> bindEntryList;
    public List<BindEntriesConfig> bindEntriesConfig;
    public boolean enableTapPostAuth;
    public boolean enableDouYinCPS;
    public boolean enableDouYinCPSReport;
    public List<String> webWhiteList;
    @SerializedName("paymentMethods")
    public List<PaymentMethodConfig> paymentMethodConfigs;

    /**
     * Whether an entry may be bound or unbound in the account screen (1 means yes).
     */
    public static class BindEntriesConfig {
        public String entryName;
        public int canBind;
        public int canUnBind;
    }
}
