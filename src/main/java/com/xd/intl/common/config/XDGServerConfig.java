package com.xd.intl.common.config;

/**
 * The answer of the config endpoint.
 */
public class XDGServerConfig {
    private TDSConfig configs;

    public TDSConfig getConfigs() {
        return configs;
    }
}
