package com.xd.intl.account.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a bind: whether the credential is now bound to the signed-in account.
 */
public class BindStatusBean {
    @SerializedName("status")
    private boolean status;

    public boolean isStatus() {
        return status;
    }
}
