/*
 * Tests the analytics SDK end to end by pointing it at a local HTTP server that records the
 * decoded query parameters of each request it receives. initOnce starts that server and
 * initialises the SDK once per process, and the three tests run in name order. They share the
 * static request queue and the failure counter. awaitEvent drains the queue until it finds a
 * request whose JSON "content" names the wanted event, so extra events from lifecycle callbacks or
 * from earlier tests do not break later assertions.
 */
package com.evsanor.xd.analytics;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK initialises once per process, and registers its lifecycle callbacks on the Application
 * of that moment, so the test that initialises runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TapDBXDAnalyticsAPITest {
    /**
     * Null until initOnce runs, so it also marks whether the SDK has been configured in this
     * process.
     */
    private static HttpServer server;
    /**
     * Filled by the server's handler thread and drained by awaitEvent on the test thread; the
     * blocking queue hands each map across threads.
     */
    private static final LinkedBlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
    /**
     * Number of upcoming requests to answer with 500 instead of 200.
     */
    private static final AtomicInteger failNext = new AtomicInteger();

    private static void initOnce() throws Exception {
        // Later tests return here, so the SDK is never configured a second time.
        if (server != null) return;
        // Port 0 lets the OS choose a free port, which is read back through getAddress().getPort()
        // when building the SDK's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            Map<String, String> query = new HashMap<>();
            // Pairs are split before decoding, so an encoded '&' or '=' inside a value cannot cut
            // a pair; the limit of 2 keeps any further '=' in the value.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // getAndUpdate returns the old count and lowers it, never below zero: with failNext at
            // 1, the first request sees 1 and gets 500, leaving 0, and the next sees 0 and gets
            // 200.
            int status = failNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 500 : 200;
            // The chosen status is stored with the parameters, so a test can tell a failed attempt
            // from its retry.
            query.put("status", String.valueOf(status));
            requests.add(query);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Set before initialisation so the first event, app_start, already carries the "server"
        // property.
        TapDBXDAnalyticsAPI.setPublicProperty("server", "tw1");
        TapDBXDAnalyticsAPI.configAndInitForUnity(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/log", "{\"channel\":\"google\"}");
    }

    /** The next request carrying the named event; earlier ones are skipped. */
    private static Map<String, String> awaitEvent(String name) throws Exception {
        // Polling in 100 ms steps lets the loop recheck the 15-second deadline instead of blocking
        // on one long wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < deadline) {
            Map<String, String> request = requests.poll(100, TimeUnit.MILLISECONDS);
            // Requests for other events are taken off the queue and dropped here, so a later call
            // never sees them.
            if (request != null && name.equals(new JSONObject(request.get("content")).optString("name"))) {
                return request;
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    /**
     * The preferences are seeded before initOnce with a session that has a start but no recorded
     * stop; the SDK reports it as app_end with time 8500 and duration 7, that is 8500 − 1000 =
     * 7500 ms, kept as whole seconds.
     */
    @Test
    public void a_initSendsAppStartAndLifecycleEvents() throws Exception {
        // a session of the previous process that never reached its last stop
        RuntimeEnvironment.getApplication().getSharedPreferences("com.xd.ssrpgtw_txa_app_time", 0).edit()
                .putLong("app_start_time", 1000).putLong("app_end_time", 8500).commit();
        initOnce();
        Map<String, String> request = awaitEvent("app_start");
        assertEquals("0.6.0", request.get("APIVersion"));
        assertEquals("sdk_log", request.get("__topic__"));
        JSONObject start = new JSONObject(request.get("content"));
        assertEquals("app", start.getString("tag"));
        assertEquals("google", start.getString("channel"));
        assertEquals("tw1", start.getString("server"));
        assertEquals("Android", start.getString("os"));
        assertEquals("1.18.1", start.getString("app_version"));
        assertFalse(start.getString("device_id").isEmpty());
        assertFalse(start.has("google_id"));

        // setup drives the activity to resumed; the previous session's app_end is awaited only
        // after this.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        JSONObject previous = new JSONObject(awaitEvent("app_end").get("content"));
        assertEquals(8500, previous.getLong("time"));
        assertEquals(7, previous.getLong("duration"));
        Thread.sleep(1100); // the session's length is wall-clock time, counted in whole seconds
        // Stopping the only activity ends the current session; after the 1.1 s sleep its app_end
        // must report at least 1 second.
        controller.pause().stop();
        assertTrue(new JSONObject(awaitEvent("app_end").get("content")).getLong("duration") >= 1);
        // Starting again after the stop is reported as app_resume, not as a new app_start.
        controller.start();
        assertEquals("app", new JSONObject(awaitEvent("app_resume").get("content")).getString("tag"));
    }

    @Test
    public void b_trackSendsTheEventWithItsProperties() throws Exception {
        initOnce();
        // Properties arrive as a JSON string, and the test expects them merged with the public
        // "server" property.
        TapDBXDAnalyticsAPI.trackForUnity(RuntimeEnvironment.getApplication(), "battle", "battle_win", "{\"stage\":3}");
        JSONObject event = new JSONObject(awaitEvent("battle_win").get("content"));
        assertEquals("battle", event.getString("tag"));
        assertEquals(3, event.getInt("stage"));
        assertEquals("tw1", event.getString("server"));
        assertEquals("client", event.getString("source"));
        assertFalse(event.getString("logid").isEmpty());
        // At least app_start is sent before this event, so its index is above 1.
        assertTrue(event.getInt("event_index") > 1);
    }

    @Test
    public void c_failedSendIsRetried() throws Exception {
        initOnce();
        // Set before tracking so the next request the server sees gets a 500.
        failNext.set(1);
        TapDBXDAnalyticsAPI.track(RuntimeEnvironment.getApplication(), "shop", "open_shop", null);
        Map<String, String> first = awaitEvent("open_shop");
        assertEquals("500", first.get("status"));
        Map<String, String> retry = awaitEvent("open_shop");
        assertEquals("200", retry.get("status"));
        // The retry carries identical content, logid included, so the stored payload is resent
        // rather than rebuilt.
        assertEquals(first.get("content"), retry.get("content"));
    }
}
