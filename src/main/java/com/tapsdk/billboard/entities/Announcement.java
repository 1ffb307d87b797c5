/*
 * Builds an announcement from a server JSON object with snake_case keys, copies one announcement
 * into another field by field, and writes it back out with camelCase keys. Because the key names
 * differ, the output of toJSON cannot be passed back into the JSON constructor unchanged. Marquee
 * extends this class and relies on both constructors to fill the shared fields before it parses
 * content.
 */
package com.tapsdk.billboard.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement implements Serializable {

    public int id;
    public String type;
    public String content;
    public String template;
    public String shortTitle;
    public String longTitle;
    public String jumpLocation;
    public String jumpLink;
    public long publishTime;
    public long expireTime;

    public Announcement(JSONObject data) {
        // A null object leaves every field at its Java default: 0 for numbers and null for
        // strings.
        if (data == null) return;
        try {
            // id and content are read first with throwing getters. If id is missing, every field
            // stays at its default; if only content is missing, id is kept and the rest stay at
            // defaults. The optional keys fall back to "" or 0.
            this.id = data.getInt("id");
            this.content = data.getString("content");
            this.type = data.optString("type");
            this.template = data.optString("template");
            this.shortTitle = data.optString("short_title");
            this.longTitle = data.optString("long_title");
            this.jumpLocation = data.optString("jump_location");
            this.jumpLink = data.optString("jump_link");
            this.publishTime = data.optLong("publish_time");
            this.expireTime = data.optLong("expire_time");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every field, so a generic announcement can be turned into a subclass such as Marquee.
     * A null argument throws NullPointerException.
     */
    public Announcement(Announcement other) {
        this.id = other.id;
        this.type = other.type;
        this.content = other.content;
        this.template = other.template;
        this.shortTitle = other.shortTitle;
        this.longTitle = other.longTitle;
        this.jumpLocation = other.jumpLocation;
        this.jumpLink = other.jumpLink;
        this.publishTime = other.publishTime;
        this.expireTime = other.expireTime;
    }

    /**
     * The keys written here are camelCase and differ from the snake_case keys read by the
     * constructor.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("type", type);
            object.put("content", content);
            object.put("template", template);
            object.put("shortTitle", shortTitle);
            object.put("longTitle", longTitle);
            object.put("jumpLocation", jumpLocation);
            object.put("jumpLink", jumpLink);
            object.put("publishTime", publishTime);
            object.put("expireTime", expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return "Announcement{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", type='" + type + '\'' +
                ", template='" + template + '\'' +
                ", shortTitle='" + shortTitle + '\'' +
                ", longTitle='" + longTitle + '\'' +
                ", jumpLocation='" + jumpLocation + '\'' +
                ", jumpLink='" + jumpLink + '\'' +
                ", publishTime=" + publishTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
