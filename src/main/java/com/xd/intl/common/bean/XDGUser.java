/*
 * A Gson-bound record with a getter and a setter for each field. BridgeUtil reads it to build the
 * engine's user JSON, sending loginTypeEntryName rather than the number.
 */
package com.xd.intl.common.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in user as the SDK keeps it.
 */
public class XDGUser {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("nickName")
    private String nickName;
    @SerializedName("avatar")
    private String avatar;
    /** The LoginEntryType number the user signed in with. */
    @SerializedName("localDefineLoginType")
    private int loginType = -1;
    /**
     * The name form, such as "TapTap", which goes to the engine as loginType.
     */
    @SerializedName("loginTypeEntryName")
    private String loginTypeEntryName;
    /**
     * Null when the JSON has no boundAccounts key, and BridgeUtil then passes null on.
     */
    @SerializedName("boundAccounts")
    private List<String> boundAccounts;
    @SerializedName("accessToken")
    private XDAccessToken accessToken;

    /**
     * Gson uses this constructor, so loginType stays -1 (DEFAULT's number) when the key is absent.
     */
    public XDGUser() {
    }

    /** A new user with the fields of the given one (e.g. the server's answer). */
    public XDGUser(XDGUser other) {
        // A shallow copy: the boundAccounts list and the accessToken object are shared with the
        // source, so changing that list changes both users.
        this.id = other.id;
        this.name = other.name;
        this.nickName = other.nickName;
        this.avatar = other.avatar;
        this.loginType = other.loginType;
        this.loginTypeEntryName = other.loginTypeEntryName;
        this.boundAccounts = other.boundAccounts;
        this.accessToken = other.accessToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getLoginTypeEntryName() {
        return loginTypeEntryName;
    }

    public void setLoginTypeEntryName(String loginTypeEntryName) {
        this.loginTypeEntryName = loginTypeEntryName;
    }

    public List<String> getBoundAccounts() {
        return boundAccounts;
    }

    public void setBoundAccounts(List<String> boundAccounts) {
        this.boundAccounts = boundAccounts;
    }

    public XDAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(XDAccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
