/*
 * Gson binds the camelCase keys. The empty constructor serves Gson and the four-argument one
 * builds a token in code. There are no setters.
 */
package com.xd.intl.common.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's MAC token: requests are signed with macKey and carry kid.
 */
public class XDAccessToken {
    @SerializedName("kid")
    private String kid;
    @SerializedName("tokenType")
    private String tokenType;
    @SerializedName("macKey")
    private String macKey;
    @SerializedName("macAlgorithm")
    private String macAlgorithm;

    public XDAccessToken() {
    }

    public XDAccessToken(String kid, String tokenType, String macKey, String macAlgorithm) {
        this.kid = kid;
        this.tokenType = tokenType;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
    }

    public String getKid() {
        return kid;
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * BridgeUtil passes this key on to the engine unchanged.
     */
    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }
}
