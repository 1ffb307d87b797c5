// Stands in for the TapTap sign-in SDK's region (com.taptap.sdk.RegionType), not served.
package com.taptap.sdk;

public enum RegionType {
    CN("https://www.taptap.cn/oauth2/v1/authorize"),
    IO("https://www.taptap.io/oauth2/v1/authorize");

    private final String authorizeUrl;

    RegionType(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public String authorizeUrl() {
        return authorizeUrl;
    }
}
