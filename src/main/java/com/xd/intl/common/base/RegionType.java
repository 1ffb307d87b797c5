package com.xd.intl.common.base;

/**
 * The SDK's two deployments: mainland China and the rest of the world.
 */
public enum RegionType {
    CN("https://accounts.taptap.cn/authorize"),
    GLOBAL("https://accounts.taptap.io/authorize");

    private final String authorizeUrl;

    RegionType(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    /**
     * The TapTap web authorization page of this region.
     */
    public String authorizeUrl() {
        return authorizeUrl;
    }
}
