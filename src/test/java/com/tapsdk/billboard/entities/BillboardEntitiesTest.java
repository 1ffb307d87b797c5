/*
 * Checks how the billboard entity constructors read server JSON. Announcement maps snake_case keys
 * to fields, and Marquee flattens the paragraph nodes of its JSON-encoded content into one string.
 * PatternAllConfig parses display settings and stores them per Context, and ListResponseBean
 * builds one item per list entry through the class it is given. Several cases show that a missing
 * required key stops reading, leaving the fields after it at their defaults.
 */
package com.tapsdk.billboard.entities;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillboardEntitiesTest {
    /**
     * The content value is itself a JSON array string holding a paragraph, an image node and
     * another paragraph. The Java escape "\\\\n" survives two JSON parses as a real newline.
     * Flattening keeps the paragraph texts in order: "A" plus newline, then "B" (the bold child
     * has no text and adds nothing), then "C" (the image node is skipped). That gives "A\nBC".
     */
    private static final String MARQUEE = "{'id':7,'type':'marquee','publish_time':100,'expire_time':200,"
            + "'content':'[{\"type\":\"paragraph\",\"children\":[{\"text\":\"A\\\\n\"},{\"bold\":true},{\"text\":\"B\"}]},"
            + "{\"type\":\"image\",\"children\":[{\"text\":\"skip\"}]},{\"type\":\"paragraph\",\"children\":[{\"text\":\"C\"}]}]'}";

    @Test
    public void announcementReadsSnakeCaseKeys() throws Exception {
        Announcement a = new Announcement(new JSONObject("{'id':3,'content':'hi','short_title':'s','long_title':'l',"
                + "'jump_link':'https://x','publish_time':10,'expire_time':20}"));
        assertEquals(3, a.id);
        assertEquals("hi", a.content);
        assertEquals("s", a.shortTitle);
        assertEquals("l", a.longTitle);
        assertEquals("https://x", a.jumpLink);
        assertEquals(20, a.expireTime);
        // jump_location is absent from the input, so it reads as an empty string rather than null.
        assertEquals("", a.jumpLocation);
        // id is required: without it nothing after it is read
        assertNull(new Announcement(new JSONObject("{'content':'hi'}")).content);
    }

    @Test
    public void marqueeFlattensParagraphTexts() throws Exception {
        Marquee m = new Marquee(new JSONObject(MARQUEE));
        assertEquals("A\nBC", m.content);
        // toJSON writes back the flattened string, not the original node array.
        assertEquals("A\nBC", m.toJSON().getString("content"));
        // Building a Marquee from an Announcement flattens the same content the same way.
        assertEquals("A\nBC", new Marquee(new Announcement(new JSONObject(MARQUEE))).content);
        // A paragraph with no children contributes nothing, so the result is empty rather than
        // null.
        assertEquals("", new Marquee(new JSONObject("{'id':1,'content':'[{\"type\":\"paragraph\"}]'}")).content);
        // Without id, reading stops before content, as it does for Announcement.
        assertNull(new Marquee(new JSONObject("{'content':'[]'}")).content);
    }

    @Test
    public void patternConfigParsesMarqueeAndCachesTheRawData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String data = "{'navigate':{'close_btn_img':{'url':'https://img/close.png'}},'marquee':{"
                + "'default_text_color':'#ff0000','repeat_count':3,'icon':{'url':'https://img/i.png'},"
                + "'horizontal':{'scroll_width_type':'fill','position':'bottomRight','scroll_width':400}}}";
        // The constructed object is discarded; getCache must return what this constructor saved
        // for the same Context, so construction has to come first.
        new PatternAllConfig(context, data);
        PatternAllConfig cached = PatternAllConfig.getCache(context);
        assertEquals("https://img/close.png", cached.getNavigateCloseImgUrl());
        MarqueeConfig config = cached.getMarqueeConfig();
        // "#ff0000" parses to opaque red 0xffff0000, while the absent background colour falls back
        // to opaque black.
        assertEquals(0xffff0000, config.defaultTextColor);
        assertEquals(0xff000000, config.contentBackgroundColor);
        assertEquals(3, config.repeatCount);
        assertNull(config.customFont);
        assertEquals("https://img/i.png", config.icon.url);
        assertEquals(MarqueeConfig.ScrollWidthType.FILL, config.horizontal.screenWidthType);
        assertEquals(MarqueeConfig.Position.BOTTOM_RIGHT, config.horizontal.position);
        assertEquals(400, config.horizontal.scrollWidth);
        // No margin is given in the input, so 10 is the default.
        assertEquals(10, config.horizontal.horizontalScrollMargin);
        assertNull(config.vertical);
        // Writing throws NotSerializableException if anything reachable from the config is not
        // serializable, so this line asserts that it all is.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(config);
    }

    @Test
    public void listResponseBuildsEachItem() throws Exception {
        ListResponseBean<Marquee> list = new ListResponseBean<>(new JSONObject(
                "{'success':true,'now':1700,'data':{'list':[" + MARQUEE + ",{'id':8,'content':'[]'}]}}"), Marquee.class);
        assertTrue(list.success);
        assertEquals(1700, list.now);
        assertEquals(2, list.dataList.size());
        assertEquals("A\nBC", list.dataList.get(0).content);
        assertEquals(8, list.dataList.get(1).id);
        // With no data key, dataList stays null instead of becoming an empty list.
        assertNull(new ListResponseBean<>(new JSONObject("{'now':1}"), UnreadItem.class).dataList);
    }

    @Test
    public void unreadItemNeedsAllKeys() throws Exception {
        UnreadItem item = new UnreadItem(new JSONObject("{'id':5,'publish_time':11,'expire_time':22}"));
        assertEquals(5, item.id);
        assertEquals(11, item.publishTime);
        assertEquals(22, item.expireTime);
        // publish_time is missing, so expire_time is never read and stays 0 even though it is
        // present.
        UnreadItem partial = new UnreadItem(new JSONObject("{'id':5,'expire_time':22}"));
        assertEquals(5, partial.id);
        assertEquals(0, partial.expireTime);
    }
}
