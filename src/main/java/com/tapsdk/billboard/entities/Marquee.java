/*
 * Turns an announcement whose content is a JSON array of rich-text paragraphs into a marquee with
 * plain text. Both constructors let the superclass fill the common fields, then flatten the raw
 * array string into this class's own content field. toJSON and toString expose the flattened text,
 * while the inherited field keeps the raw array string.
 */
package com.tapsdk.billboard.entities;

import com.tapsdk.billboard.utils.TapBillboardLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Marquee extends Announcement {

    /**
     * Hides Announcement.content. Code holding a Marquee as Announcement reads the raw JSON array
     * string; code typed as Marquee reads the flattened text.
     */
    public String content;

    public Marquee(JSONObject data) {
        super(data);
        try {
            // If the raw content is missing or not a JSON array, the exception is caught and
            // content stays null.
            this.content = parseContent(new JSONArray(super.content));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to convert an already parsed Announcement. The parsing is the same as in the JSON
     * constructor.
     */
    public Marquee(Announcement other) {
        super(other);
        try {
            this.content = parseContent(new JSONArray(super.content));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 数据样板
     * "content":[
     *     {
     *         "type":"paragraph",
     *         "children":[
     *             {
     *                 "text":"1111111111222222222222222222233332\n"
     *             },
     *             {
     *                 "text":"亲爱的TapTap用户：<a>TapTap</a><br>"
     *             }
     *         ]
     *     },
     *     {
     *         "type":"paragraph",
     *         "children":[
     *             {
     *                 "text":"由于公众号团队的改版，目前仅面向企业级用户提供公众号服务，暂无法为有兴趣了解TapTap的用户提供相应服务，由此给您带来的不便，敬请谅解。"
     *             }
     *         ]
     *     }
     * ]
     * */

    private String parseContent(JSONArray array) {
        // Only items whose type is exactly "paragraph" contribute text. Child texts are joined
        // with no separator, so line breaks come only from the text itself. For example, a
        // paragraph with children "A\n" and "B", followed by a paragraph with child "C", gives
        // "A\nBC".
        if (array == null || array.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Any structural error, such as a non-object item or a paragraph without a children array,
        // discards the text gathered so far and returns "". A child that lacks only "text" is
        // logged and skipped.
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.optString("type", "").equals("paragraph")) {
                    JSONArray childrenArray = item.getJSONArray("children");
                    for (int j = 0; j < childrenArray.length(); j++) {
                        JSONObject child = childrenArray.getJSONObject(j);
                        if (child.has("text")) {
                            sb.append(child.getString("text"));
                        } else {
                            TapBillboardLogger.d("billboard invalid marquee data is " + child);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }

    @Override
    public JSONObject toJSON() {
        // Replaces the raw content written by the superclass with the flattened text.
        JSONObject object = super.toJSON();
        try {
            object.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return "Marquee{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", content='" + content + '\'' +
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
