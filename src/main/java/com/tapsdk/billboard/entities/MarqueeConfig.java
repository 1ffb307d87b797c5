/*
 * Holds marquee display settings parsed from snake_case JSON: text and background colors, font
 * choice, repeat count, an optional icon, and separate horizontal and vertical layouts. The nested
 * Icon and Orientation classes parse their own sub-objects. The enums map string codes to
 * constants and fall back to a default for unknown codes. toJSON writes camelCase keys, colors as
 * 24-bit RGB integers, and enums by their constant names.
 */
package com.tapsdk.billboard.entities;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeConfig implements Serializable {
    public int defaultTextColor = 0xffffffff;
    public int contentBackgroundColor = 0xff000000;
    public boolean useSystemFont = true;
    public String customFont = null;
    public int repeatCount = 1;
    /**
     * icon, horizontal and vertical stay null when the key is absent or not an object, and toJSON
     * then leaves them out.
     */
    public Icon icon;
    public Orientation horizontal;
    public Orientation vertical;

    /**
     * Color.parseColor throws IllegalArgumentException for a color string it cannot parse. This
     * constructor does not catch it; PatternAllConfig catches it, which leaves its marquee config
     * null.
     */
    public MarqueeConfig(JSONObject json) {
        defaultTextColor = Color.parseColor(json.optString("default_text_color", "#ffffff"));
        contentBackgroundColor = Color.parseColor(json.optString("content_background_color", "#000000"));
        useSystemFont = json.optBoolean("use_system_font", true);
        // The fallback is null, so customFont is null when the key is absent.
        customFont = json.optString("custom_font", null);
        repeatCount = json.optInt("repeat_count", 1);

        JSONObject iconJson = json.optJSONObject("icon");
        if (iconJson != null) {
            icon = new Icon(iconJson);
        }

        JSONObject horizontalJson = json.optJSONObject("horizontal");
        if (horizontalJson != null) {
            horizontal = new Orientation(horizontalJson);
        }

        JSONObject verticalJson = json.optJSONObject("vertical");
        if (verticalJson != null) {
            vertical = new Orientation(verticalJson);
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Masking drops the alpha byte. For example, 0xff112233 & 0xffffff is 0x112233,
            // written as the number 1122867 rather than a "#" string.
            json.put("defaultTextColor", defaultTextColor & 0xffffff);
            json.put("contentBackgroundColor", contentBackgroundColor & 0xffffff);
            json.put("useSystemFont", useSystemFont);
            json.put("customFont", customFont);
            json.put("repeatCount", repeatCount);
            if (icon != null) {
                json.put("icon", icon.toJSON());
            }
            if (horizontal != null) {
                json.put("horizontal", horizontal.toJSON());
            }
            if (vertical != null) {
                json.put("vertical", vertical.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * url becomes "" when the key is missing and stays null only when json is null.
     */
    public static class Icon implements Serializable {

        public String url;

        public Icon(JSONObject json) {
            if (json == null) return;
            url = json.optString("url");
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * The field initializers apply only when json is null. Otherwise the constructor's JSON
     * fallbacks win, and some of them differ: scroll width 520 instead of 300, and margins 10 and
     * 3 instead of 0.
     */
    public static class Orientation implements Serializable {

        public ScrollWidthType screenWidthType = ScrollWidthType.FIXED;
        public int scrollWidth = 300;
        public Position position;
        public int horizontalScrollMargin = 0;
        public int verticalScrollMargin = 0;
        public int horizontalOffset = 0;
        public int verticalOffset = 0;

        public Orientation(JSONObject json) {
            if (json == null) return;
            this.screenWidthType = ScrollWidthType.fromValue(json.optString("scroll_width_type"));
            scrollWidth = json.optInt("scroll_width", 520);
            position = Position.fromValue(json.optString("position"));
            horizontalScrollMargin = json.optInt("scroll_margin_x", 10);
            verticalScrollMargin = json.optInt("scroll_margin_y", 3);
            horizontalOffset = json.optInt("position_offset_x", 0);
            verticalOffset = json.optInt("position_offset_y", 0);
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("scrollWidthType", screenWidthType.name());
                json.put("scrollWidth", scrollWidth);
                json.put("position", position.name());
                json.put("horizontalScrollMargin", horizontalScrollMargin);
                json.put("verticalScrollMargin", verticalScrollMargin);
                json.put("horizontalOffset", horizontalOffset);
                json.put("verticalOffset", verticalOffset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public enum ScrollWidthType {
        FILL, FIXED;

        /**
         * The match is exact and case-sensitive, so only "fill" gives FILL. "Fill", empty and null
         * all give FIXED.
         */
        public static ScrollWidthType fromValue(String value) {
            if (TextUtils.isEmpty(value)) return FIXED;
            return "fill".equals(value) ? FILL : FIXED;
        }
    }

    public enum Position {
        TOP, TOP_LEFT, TOP_RIGHT,
        BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT;

        /**
         * "top" breaks out to the final return TOP. Unrecognized codes also give TOP, including
         * differently cased or separated ones such as "Bottom" or "bottom_left".
         */
        public static Position fromValue(String value) {
            if (TextUtils.isEmpty(value)) return TOP;
            switch (value) {
                case "top":
                    break;
                case "topLeft":
                    return TOP_LEFT;
                case "topRight":
                    return TOP_RIGHT;
                case "bottom":
                    return BOTTOM;
                case "bottomLeft":
                    return BOTTOM_LEFT;
                case "bottomRight":
                    return BOTTOM_RIGHT;
            }
            return TOP;
        }
    }
}
