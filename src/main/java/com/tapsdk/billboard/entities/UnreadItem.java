/*
 * Holds the id and the publish and expire times of an unread item parsed from snake_case JSON.
 */
package com.tapsdk.billboard.entities;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class UnreadItem implements Serializable {

    public int id;
    public long publishTime;
    public long expireTime;

    public UnreadItem(JSONObject data) {
        if (data == null) return;
        // All three keys are required and read in order. The first missing key leaves it and the
        // remaining fields at 0, and a null object leaves all of them at 0.
        try {
            this.id = data.getInt("id");
            this.publishTime = data.getLong("publish_time");
            this.expireTime = data.getLong("expire_time");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "UnreadItem{" +
                "id=" + id +
                ", publishTime=" + publishTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
