package com.xd.intl.common;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xd.intl.common.net.Api;
import com.xd.intl.common.net.HostManager;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.server.SdkStandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * LifeUtil keeps the first Application of the process, while each Robolectric test has its own:
 * point it at this test's, then wait for the SDK start of MainApplication.onCreate to finish.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static void startForThisTest() throws Exception {
        Field f = LifeUtil.class.getDeclaredField("sApplication");
        f.setAccessible(true);
        f.set(null, null);
        LifeUtil.init(RuntimeEnvironment.getApplication());
        await(XDGSDK::isInitialized);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the answer the bridge gives the engine, as JSON. */
    public static JsonObject await(AtomicReference<String> result) throws InterruptedException {
        await(() -> result.get() != null);
        return JsonParser.parseString(result.get()).getAsJsonObject();
    }

    /** The back key, pressed and let go on the dialog. */
    public static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Starts a server stand-in and points the SDK at it. */
    public static SdkStandInServer startServer() throws IOException {
        SdkStandInServer server = SdkStandInServer.start(0);
        System.setProperty(HostManager.SERVER_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * The SDK's client keeps the base URL it was made with: makes it afresh on the SDK's own host,
     * which ChangeHostInterceptor sends to whichever server the property names, then starts one.
     */
    public static SdkStandInServer startServerOnSdkHost() throws Exception {
        System.clearProperty(HostManager.SERVER_URL_PROPERTY);
        resetApi();
        Api.getInstance();
        return startServer();
    }

    public static void stopServer(SdkStandInServer server) {
        System.clearProperty(HostManager.SERVER_URL_PROPERTY);
        server.stop();
    }

    /** Drops the SDK's client, so the next use makes it with the current server URL. */
    public static void resetApi() throws Exception {
        Field api = Api.class.getDeclaredField("instance");
        api.setAccessible(true);
        api.set(null, null);
    }
}
