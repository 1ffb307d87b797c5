// Stands in for the TapTap sign-in SDK's token (com.taptap.sdk.AccessToken), which is not served:
// a plain stand-in holding the MAC token and granted scopes of the last sign-in.
package com.taptap.sdk;

import java.util.Set;

public class AccessToken {
    private static volatile AccessToken current;

    public String kid;
    public String access_token;
    public String token_type = "mac";
    public String mac_key;
    public String mac_algorithm = "hmac-sha-1";
    public Set<String> scopeSet;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
