/*
 * Plain settings holder filled by a fluent builder. Each with method writes one public field on a
 * single TapConfig and returns the builder, and build hands back that same object.
 */
package com.tds.common.entities;

import android.content.Context;

/**
 * The platform SDK's start settings. regionType 0 is mainland China.
 */
public class TapConfig {
    public Context context;
    public String clientId;
    public String clientToken;
    public String serverUrl;
    /**
     * Stays 0 when withRegionType is never called, so an unset region falls to the 0 case.
     */
    public int regionType;
    public TapDBConfig evsaNorConfig;

    public static class Builder {
        /**
         * Each Builder owns exactly one config. build returns it without copying, so further with
         * calls on the same builder still change the object already returned.
         */
        private final TapConfig config = new TapConfig();

        public Builder withAppContext(Context context) {
            config.context = context;
            return this;
        }

        public Builder withRegionType(int regionType) {
            config.regionType = regionType;
            return this;
        }

        public Builder withClientId(String clientId) {
            config.clientId = clientId;
            return this;
        }

        public Builder withClientToken(String clientToken) {
            config.clientToken = clientToken;
            return this;
        }

        public Builder withServerUrl(String serverUrl) {
            config.serverUrl = serverUrl;
            return this;
        }

        public Builder withEvsaNorConfig(TapDBConfig evsaNorConfig) {
            config.evsaNorConfig = evsaNorConfig;
            return this;
        }

        public TapConfig build() {
            return config;
        }
    }
}
