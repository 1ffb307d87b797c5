/*
 * Parses a list response envelope. success defaults to false, while now is required and throws
 * JSONException if absent. Each entry of data.list is converted to itemClass through
 * JsonUtil.parse.
 */
package com.tapsdk.billboard.entities;

import com.tds.common.net.json.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class ListResponseBean<T> {

    public final boolean success;
    public final long now;
    public final ArrayList<T> dataList;

    ListResponseBean(JSONObject json, Class<T> itemClass) throws JSONException {
        this.success = json.optBoolean("success", false);
        this.now = json.getLong("now");

        // With no "data" key, dataList is null rather than empty. If "data" is present but lacks a
        // "list" array, getJSONArray throws out of the constructor.
        if (json.has("data")) {
            JSONArray list = json.getJSONObject("data").getJSONArray("list");
            dataList = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                dataList.add(JsonUtil.parse(list.getJSONObject(i), itemClass));
            }
        } else {
            dataList = null;
        }
    }
}
