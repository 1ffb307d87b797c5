package com.xd.intl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.SdkTestSupport;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.firebase.view.NotificationActivity;
import com.xd.intl.common.ui.XDWebViewActivity;
import com.xd.intl.common.utils.ConfiguredWebViewClient;
import com.xd.intl.server.SdkStandInServer;
import com.xd.intl.web.bean.WebParams;
import com.xd.intl.web.bridge.XDJsBridgeInterface;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Started once for the class and shared by every test; the routes added in startServer stay
     * for the whole class.
     */
    private static SdkStandInServer server;
    /**
     * Counter behind the callback names that invoke makes. JUnit builds a new instance for each
     * test, so numbering starts again at cb1 in every test.
     */
    private int calls;
    /**
     * Whatever the registry held under "XDAccount" before the fake was registered, or null.
     * restoreAccountService puts it back, and the Email bind test puts it back early to reach the
     * account module.
     */
    private Object accountService;

    /** A test double of the account module's "XDAccount" ISC service: LINE works, others fail. */
    @IscService("XDAccount")
    public static class FakeAccountService {
        /**
         * Answers every login type with a user whose id is "u-" plus the type's name, so Email
         * gives "u-Email", and with no error.
         */
        @IscMethod("loginByType")
        public static void loginByType(LoginEntryType type, Callback<XDGUser> callback) {
            XDGUser user = new XDGUser();
            user.setId("u-" + type.getName());
            callback.onCallback(user, null);
        }

        @IscMethod("bindByType")
        public static void bindByType(LoginEntryType type, XDGBindResultCallback callback) {
            // Only LINE succeeds; any other type answers false with code 40000, so Google gives
            // "cannot bind Google".
            boolean ok = type == LoginEntryType.LINE;
            callback.onBindResult(ok, ok ? null : new XDGError(40000, "cannot bind " + type.getName()));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
        // Echoes the page query parameter and the X-Page-Token header, so a reply shows both
        // reached the server.
        server.route("GET", "/api/page/v1/echo", r -> SdkStandInServer.Answer.ok(Map.of("page", r.query.get("page"), "token", r.header("X-Page-Token"))));
        // Echoes the raw body, so the POST case can see how params were sent.
        server.route("POST", "/api/page/v1/echo", r -> SdkStandInServer.Answer.ok(Map.of("body", r.body)));
    }

    @AfterClass
    public static void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    @Before
    public void startSdk() throws Exception {
        SdkTestSupport.startForThisTest();
        // Read after the SDK start and before the fake is registered; saving after register would
        // save the fake instead.
        accountService = services().get("XDAccount");
        IscServiceManager.register(FakeAccountService.class);
    }

    @After
    public void restoreAccountService() throws Exception {
        // When there was no entry, it is removed rather than set to null, so the map ends as it
        // began.
        if (accountService == null) services().remove("XDAccount");
        else services().put("XDAccount", accountService);
    }

    @Test
    public void launchActivityShowsThePageWithTheBridge() {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        // launchActivity only records the start intent on the opener; Robolectric does not run it,
        // so the next line builds the web screen from that intent.
        XDWebViewActivity.launchActivity(opener, "https://terms.example/a.html", "Terms");
        Activity screen = Robolectric.buildActivity(XDWebViewActivity.class, shadowOf(opener).getNextStartedActivity()).setup().get();
        WebView webView = webViewOf(screen);
        assertEquals("https://terms.example/a.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ConfiguredWebViewClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("xd_android") instanceof XDJsBridgeInterface);
        // Relies on the layout of the WebView's parent: the title bar at index 0, whose first
        // child is the title text.
        ViewGroup titleBar = (ViewGroup) ((ViewGroup) webView.getParent()).getChildAt(0);
        assertEquals("Terms", ((TextView) titleBar.getChildAt(0)).getText().toString());

        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra("url", "https://studio-global.example/notice/2")).setup().get();
        // Lets the posted fragment work run, so the fragment and its view exist before they are
        // read.
        ShadowLooper.idleMainLooper();
        // The first fragment's root view is its WebView.
        WebView notice = (WebView) notification.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(shadowOf(notice).getJavascriptInterface("xd_android") instanceof XDJsBridgeInterface);
    }

    @Test
    public void openWebPageReportsThePagesLastReplyWhenClosed() throws Exception {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> got = new HashMap<>();
        // The lambda takes the close report's code and result; it returns null because its type
        // expects a return value.
        WebRequest.INSTANCE.openWebPage(WebParams.newBuilder().activity(opener).url("https://kyc.example/verify").build(),
                (code, result) -> {
                    got.put("code", code);
                    got.put("result", result);
                    return null;
                });
        Intent intent = shadowOf(opener).getNextStartedActivity();
        ActivityController<XDWebViewActivity> controller = Robolectric.buildActivity(XDWebViewActivity.class, intent).setup();
        WebView webView = webViewOf(controller.get());
        assertEquals("https://kyc.example/verify", shadowOf(webView).getLastLoadedUrl());
        // A LINE bind succeeds through the fake, and its reply goes to the page, not to the
        // openWebPage callback.
        invoke(webView, "bind", "{\"loginEntryType\":\"Line\"}");
        // Nothing is reported while the screen is still open.
        assertTrue(got.isEmpty());
        controller.get().finish();
        // Destroying the screen sends the report: code 0, with the last reply's result, whose
        // success is true from the bind above.
        controller.destroy();
        assertEquals(0, got.get("code"));
        assertEquals(true, ((Map<?, ?>) got.get("result")).get("success"));
    }

    @Test
    public void authLogsInThroughTheAccountServiceAndRepliesToThePage() throws Exception {
        WebView webView = webViewOf(openScreen());
        String js = invoke(webView, "auth", "{\"loginEntryType\":\"Email\"}");
        // This is the first invoke in the test, so calls is 1 and the reply must start "window.cb1
        // && window.cb1({".
        assertTrue(js, js.startsWith("window.cb" + calls + " && window.cb" + calls + "({"));
        assertTrue(js, js.contains("\"id\":\"u-Email\"") && js.contains("\"code\":0"));

        // A name that is no login entry type answers code -1 with the message naming it.
        js = invoke(webView, "auth", "{\"loginEntryType\":\"Nope\"}");
        assertTrue(js, js.contains("unsupported login entry type: Nope") && js.contains("\"code\":-1"));
    }

    @Test
    public void bindFailureRepliesSuccessFalseWithTheError() throws Exception {
        String js = invoke(webViewOf(openScreen()), "bind", "{\"loginEntryType\":\"Google\"}");
        assertTrue(js, js.contains("\"success\":false") && js.contains("cannot bind Google") && js.contains("\"code\":-1"));
    }

    /** The account module's own service: a page bind of Email runs the code dialog and the server's bind. */
    @Test
    public void bindThroughTheRealAccountServiceBindsTheEmailByCode() throws Exception {
        // Restores the saved account service, so the bridge reaches the account module instead of
        // the fake.
        services().put("XDAccount", accountService);
        com.xd.intl.common.global.GlobalUserStore.INSTANCE.clear();
        Robolectric.buildActivity(Activity.class).setup();
        Object[] user = new Object[1];
        // Signs in through the account module and waits for its callback to give a user, so the
        // bind below runs with a signed-in user.
        com.xd.intl.account.XDGAccount.loginByType(LoginEntryType.TAP_TAP, (u, e) -> user[0] = u);
        SdkTestSupport.await(() -> user[0] != null);
        Activity screen = openScreen();
        WebView webView = webViewOf(screen);
        ((XDJsBridgeInterface) shadowOf(webView).getJavascriptInterface("xd_android")).methodInvoke(
                "xdbridge://invoke?name=bind&data=" + Uri.encode("{\"loginEntryType\":\"Email\"}") + "&callback=cbBind");
        // An Email bind opens the dialog tagged EmailOtpDialogFragment in the platform fragment
        // manager; the wait lasts until it is added.
        SdkTestSupport.await(() -> screen.getFragmentManager().findFragmentByTag("EmailOtpDialogFragment") != null);
        android.view.View otp = screen.getFragmentManager().findFragmentByTag("EmailOtpDialogFragment").getView();
        ((TextView) otp.findViewById(com.xd.intl.account.R.id.et_account_input)).setText("page@example.com");
        // Requests a code; the server records the code it sent to that address, which is read back
        // for the code field.
        otp.findViewById(com.xd.intl.account.R.id.tv_send_code).performClick();
        SdkTestSupport.await(() -> com.xd.intl.server.AccountBindEndpoints.codeSentTo("page@example.com") != null);
        ((TextView) otp.findViewById(com.xd.intl.account.R.id.et_code_input)).setText(com.xd.intl.server.AccountBindEndpoints.codeSentTo("page@example.com"));
        // Submitting the code completes the bind, and the bridge then replies to cbBind.
        otp.findViewById(com.xd.intl.account.R.id.tv_log_in).performClick();
        // String.valueOf turns a not-yet-evaluated null into "null", so startsWith cannot throw
        // while waiting.
        SdkTestSupport.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("window.cbBind "));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"success\":true"));
        // Checks that the bind reached the server's bind endpoint carrying the address.
        assertTrue(server.received().stream().anyMatch(r -> r.path.equals("/api/account/v1/bind") && r.body.contains("page@example.com")));
    }

    @Test
    public void withoutTheAccountServiceAuthAndBindAnswerFailed() throws Exception {
        // Without the entry, auth and bind answer "service not found" failures; an unknown bridge
        // name such as share answers "function share not found".
        services().remove("XDAccount");
        WebView webView = webViewOf(openScreen());
        String js = invoke(webView, "auth", "{\"loginEntryType\":\"Email\"}");
        assertTrue(js, js.contains("service not found: XDAccount") && js.contains("\"code\":-1"));
        js = invoke(webView, "bind", "{\"loginEntryType\":\"Line\"}");
        assertTrue(js, js.contains("service not found: XDAccount") && js.contains("\"success\":false"));
        js = invoke(webView, "share", "{}");
        assertTrue(js, js.contains("function share not found"));
    }

    @Test
    public void httpRequestGoesThroughTheSdkNetworkStack() throws Exception {
        WebView webView = webViewOf(openScreen());
        String js = invoke(webView, "httpRequest", "{\"requestType\":\"GET\",\"url\":\"api/page/v1/echo\","
                + "\"headers\":{\"X-Page-Token\":\"t1\"},\"params\":{\"page\":\"2\"},\"extra\":{\"showLoading\":true}}");
        assertTrue(js, js.contains("\"page\":\"2\"") && js.contains("\"token\":\"t1\"") && js.contains("\"code\":0"));
        // showLoading true shows a dialog while the request runs; the wait lasts until it is
        // dismissed after the reply.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        SdkTestSupport.await(() -> !loading.isShowing());

        // Lower-case "post" is accepted. The echo route returns the body as a string, so the reply
        // carries it escaped as {\"name\":\"Ann\"}.
        js = invoke(webView, "httpRequest", "{\"requestType\":\"post\",\"url\":\"api/page/v1/echo\",\"params\":{\"name\":\"Ann\"}}");
        assertTrue(js, js.contains("{\\\"name\\\":\\\"Ann\\\"}"));

        // A path with no route answers code -1 with the server's error message.
        js = invoke(webView, "httpRequest", "{\"requestType\":\"GET\",\"url\":\"api/page/v1/missing\"}");
        assertTrue(js, js.contains("\"code\":-1") && js.contains("no endpoint GET /api/page/v1/missing"));
    }

    @Test
    public void httpRequestBeforeSdkInitAndOfAnUnknownTypeAnswersFailed() throws Exception {
        WebView webView = webViewOf(openScreen());
        // The "put" check runs while the SDK is initialized, so it is the request type alone that
        // is refused.
        String js = invoke(webView, "httpRequest", "{\"requestType\":\"put\",\"url\":\"api/page/v1/echo\"}");
        assertTrue(js, js.contains("requestType: put not supported"));
        Field initialized = XDGSDK.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clears the static flag to act as an SDK that is not initialized; the finally block sets
        // it back, so later tests see an initialized SDK.
        initialized.set(null, false);
        try {
            js = invoke(webView, "httpRequest", "{\"requestType\":\"GET\",\"url\":\"api/page/v1/echo\"}");
            assertTrue(js, js.contains("sdk not initialized") && js.contains("\"code\":-1"));
        } finally {
            initialized.set(null, true);
        }
    }

    private static Activity openScreen() {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the web screen on a fixed page the way an app does, then builds and returns the
        // started activity.
        XDWebViewActivity.launchActivity(opener, "https://studio-global.example/page", "Page");
        return Robolectric.buildActivity(XDWebViewActivity.class, shadowOf(opener).getNextStartedActivity()).setup().get();
    }

    private static WebView webViewOf(Activity screen) {
        // The content root's first child holds the title bar at index 0 and the WebView at index
        // 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(1);
    }

    /** What the page does: window._xd_jsbridge.invoke(urlString); returns the script the reply ran. */
    private String invoke(WebView webView, String name, String data) throws Exception {
        // Pre-increment, so the first call in a test uses cb1.
        String callback = "cb" + (++calls);
        XDJsBridgeInterface bridge = (XDJsBridgeInterface) shadowOf(webView).getJavascriptInterface("xd_android");
        // The data is JSON with quotes and braces, so it is URI-encoded to survive as one query
        // parameter.
        bridge.methodInvoke("xdbridge://invoke?name=" + name + "&data=" + Uri.encode(data) + "&callback=" + callback);
        // The reply may come later or from another thread. Matching the prefix "window.cbN "
        // ensures the script found is this call's reply, not an earlier one.
        SdkTestSupport.await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.startsWith("window." + callback + " ");
        });
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> services() throws Exception {
        // Reads the registry's private static SERVICES map, so tests can save, swap and remove
        // entries directly.
        Field services = IscServiceManager.class.getDeclaredField("SERVICES");
        services.setAccessible(true);
        return (Map<String, Object>) services.get(null);
    }
}
