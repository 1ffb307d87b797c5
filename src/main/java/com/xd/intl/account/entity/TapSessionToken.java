package com.xd.intl.account.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The TapTap platform (TDS) session token the server issues for the signed-in XD user.
 */
public class TapSessionToken {
    @SerializedName("sessionToken")
    public String sessionToken;
}
