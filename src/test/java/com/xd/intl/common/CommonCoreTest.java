/*
 * Checks the common layer: loading the server config at startup with a cache fallback, the dialog
 * shown before a network-block failure, the MAC Authorization header on requests made with a saved
 * access token, and the ISC service registry. The server here comes from plain startServer and is
 * shared across the class. Tests that reroute the config endpoint restore SdkStandInServer::config
 * in a finally block, so later SDK starts fetch the normal config again.
 */
package com.xd.intl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.Api;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.XDCommonDialog;
import com.xd.intl.server.SdkStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CommonCoreTest {
    /**
     * One server for all tests; each test's reroute is undone in its own finally.
     */
    private static SdkStandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    @Before
    public void startSdk() throws Exception {
        // The first test reads the config that this per-test start loaded.
        SdkTestSupport.startForThisTest();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        SdkTestSupport.await(condition);
    }

    @Test
    public void appStartLoadsTheServerConfigMergesAndCachesIt() throws Exception {
        // App start fetched the config, merged it into XDConfig with the report URL pointing at
        // the local server, and cached it.
        XDConfig config = XDConfigManager.getInstance().getXdConfig();
        assertEquals("ssrpgtw", config.clientId);
        assertEquals(server.baseUrl() + "/web/report", config.reportUrl);
        assertEquals("US", XDConfigManager.getInstance().getCountryOrRegion());
        // Payment method configs keep the server's order: the first has channel type 21 and the
        // third has 3.
        assertEquals(21, XDConfigManager.getInstance().getPaymentMethodConfigs().get(0).getChannelType());
        assertEquals(3, XDConfigManager.getInstance().getPaymentMethodConfigs().get(2).getChannelType());
        assertEquals(server.baseUrl() + "/web/report", LocalCacheManager.getServerConfigCache().getConfigs().reportUrl);
        // The config fetch is the last request recorded, and it carries clientId and sdkVer in its
        // query.
        SdkStandInServer.Request request = server.received().get(server.received().size() - 1);
        assertEquals("ssrpgtw", request.query.get("clientId"));
        assertEquals("6.28.2", request.query.get("sdkVer"));
    }

    @Test
    public void failedFetchFallsBackToTheCachedServerConfig() throws Exception {
        // The cache is seeded first, then the fetch is made to fail with 500, so init must fall
        // back to the cached logout URL and the region "TW".
        LocalCacheManager.saveServerConfig(GsonUtils.json2Obj(
                "{\"configs\":{\"region\":\"TW\",\"logoutUrl\":\"https://cached.example/logout\"}}", XDGServerConfig.class));
        server.route("GET", "/api/init/v1/config", r -> SdkStandInServer.Answer.error(500, 50000, "down", "down", null));
        try {
            boolean[] loaded = {false};
            // The third argument is the completion callback; the one-element array lets the lambda
            // record that it ran.
            XDConfigManager.getInstance().init(RuntimeEnvironment.getApplication(), null, () -> loaded[0] = true);
            await(() -> loaded[0]);
            assertEquals("https://cached.example/logout", XDConfigManager.getInstance().getXdConfig().logoutUrl);
            assertEquals("TW", XDConfigManager.getInstance().getCountryOrRegion());
        } finally {
            server.route("GET", "/api/init/v1/config", SdkStandInServer::config);
        }
    }

    @Test
    public void networkBlockErrorShowsTheServerDialogBeforeFailing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Answers 403 with code 40040 and dialog texts; NetRespObserver must show the dialog
        // before reporting the failure.
        server.route("GET", "/api/init/v1/config", r -> SdkStandInServer.Answer.error(403, 40040, "blocked", "net blocked",
                Map.of("title", "Blocked", "content", "Your network is blocked", "confirmText", "OK")));
        AtomicReference<XDGError> failure = new AtomicReference<>();
        try {
            Api.getInstance().getCommonApiService().fetchTDSCoreConfig()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<XDGServerConfig>() {
                        @Override
                        public void onSuccess(XDGServerConfig config) {
                            fail("blocked request succeeded");
                        }

                        @Override
                        public void onFailure(int errCode, XDGError error) {
                            assertEquals(403, errCode);
                            failure.set(error);
                        }
                    }));
            await(() -> activity.getFragmentManager().findFragmentByTag("XDCommonDialog") != null);
            XDCommonDialog dialog = (XDCommonDialog) activity.getFragmentManager().findFragmentByTag("XDCommonDialog");
            // Running the pending main-looper tasks fills the dialog's views before they are read.
            ShadowLooper.idleMainLooper();
            View content = dialog.getView().findViewWithTag("content");
            assertEquals("Your network is blocked", ((android.widget.TextView) content).getText().toString());
            // onFailure has not run while the dialog is open; only clicking "sure" delivers code
            // 40040 with its detail message.
            assertNull(failure.get());
            dialog.getView().findViewWithTag("sure").performClick();
            assertEquals(40040, failure.get().getCode());
            assertEquals("net blocked", failure.get().getDetailDebugMsg());
        } finally {
            server.route("GET", "/api/init/v1/config", SdkStandInServer::config);
        }
    }

    @Test
    public void signedInRequestsCarryAVerifiableMacAuthorization() throws Exception {
        // Saving a token makes requests signed; it is cleared in finally so later tests send
        // unsigned requests.
        GlobalUserStore.INSTANCE.saveAccessToken(new XDAccessToken("kid-1", "mac", "secret-key", "hmac-sha-1"));
        try {
            Api.getInstance().getCommonApiService().fetchTDSCoreConfig().blockingFirst();
        } finally {
            GlobalUserStore.INSTANCE.saveAccessToken(null);
        }
        SdkStandInServer.Request request = server.received().get(server.received().size() - 1);
        assertEquals("com.xd.ssrpgtw", request.query.get("pkgName"));
        String auth = request.header("Authorization");
        assertNotNull(auth);
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("MAC id=\"kid-1\",ts=\"(\\d+)\",nonce=\"(\\w+)\",mac=\"([^\"]+)\"").matcher(auth);
        assertTrue(auth, m.matches());
        java.net.URI uri = java.net.URI.create(server.baseUrl());
        String signed = m.group(1) + "\n" + m.group(2) + "\nGET\n" + request.path + "?" + rawQuery(request)
                + "\n127.0.0.1\n" + uri.getPort() + "\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret-key".getBytes("UTF-8"), "HmacSHA1"));
        // HMAC-SHA1 of that text under the token key, Base64 encoded, must equal the header's mac.
        assertEquals(java.util.Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes("UTF-8"))), m.group(3));
    }

    /**
     * Returns the recorded query text used to rebuild the signed string.
     */
    private static String rawQuery(SdkStandInServer.Request request) {
        return request.rawQuery;
    }

    /**
     * Registered by its annotation name; join concatenates its arguments, so ("a", 1) gives "a1".
     */
    @IscService("CommonCoreTestService")
    public static class TestService {
        @IscMethod("join")
        public static String join(String a, int b) {
            return a + b;
        }
    }

    @Test
    public void iscCallsRegisteredMethodsByNameAndRejectsUnknownOnes() throws Exception {
        IscServiceManager.register(TestService.class);
        // Looks the service and method up by their annotation names, not by the Java names.
        assertEquals("a1", IscServiceManager.service("CommonCoreTestService").<String>method("join").call("a", 1));
        try {
            // An unknown method and an unknown service both throw IscException; the empty catch
            // blocks accept that outcome.
            IscServiceManager.service("CommonCoreTestService").method("nope");
            fail("unknown method was found");
        } catch (IscException expected) {
        }
        try {
            IscServiceManager.service("NoSuchService");
            fail("unknown service was found");
        } catch (IscException expected) {
        }
    }
}
