/*
 * Covers web sign-in for the Steam and Apple login types. A bridge call starts an auth activity
 * that holds a web view, and the test plays the page's final redirect into that web view's client,
 * which finishes the screen and lets the sign-in go on against the local server. The redirect
 * helper takes the started intent from the host activity and copies the auth URL's state parameter
 * into the callback URL. One test drives SteamAuthImpl directly to show that a callback with a
 * different state is rejected.
 */
package com.xd.intl.account;

import static com.xd.intl.common.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xd.intl.account.unitybridge.XDGLoginServiceImpl;
import com.xd.intl.account.utils.UserManager;
import com.xd.intl.account.v2.domain.auth.SteamAuthImpl;
import com.xd.intl.account.v2.domain.model.LoginException;
import com.xd.intl.account.v2.domain.model.UnionToken;
import com.xd.intl.account.v2.ui.AppleAuthActivity;
import com.xd.intl.common.SdkTestSupport;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.server.SdkStandInServer;
import com.xd.third.login.R;
import com.xd.third.login.ui.SteamAuthActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.observers.TestObserver;

/** Steam and Apple sign-in: the web screen's callback redirect answers the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {
    private static SdkStandInServer server;
    private final XDGLoginServiceImpl bridge = new XDGLoginServiceImpl();
    /**
     * Sign-ins start their screens from this activity, and its shadow records each started intent.
     */
    private Activity host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServerOnSdkHost();
    }

    @AfterClass
    public static void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startForThisTest();
        GlobalUserStore.INSTANCE.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Opens the screen the sign-in started, lets its page redirect to the callback URL, and closes
     * it (it finishes itself; Robolectric leaves the destroying to the test).
     */
    private <A extends Activity> void redirect(Class<A> screenClass, String url) {
        // getNextStartedActivity takes the intent off the queue, so each redirect call consumes
        // exactly one started sign-in, in start order.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        // The auth page URL travels in the "extra_bundle_url" extra; the callback must echo its
        // state parameter.
        Uri authUrl = Uri.parse(started.getStringExtra("extra_bundle_url"));
        ActivityController<A> controller = Robolectric.buildActivity(screenClass, started).setup();
        A screen = controller.get();
        WebView webView = screen.findViewById(R.id.wv_auth_container);
        // Calling the client's shouldOverrideUrlLoading directly stands for the page navigating to
        // the callback. String.valueOf turns a missing state into the text "null" instead of
        // throwing.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request(url.replace("{state}", String.valueOf(authUrl.getQueryParameter("state")))));
        assertTrue(screen.isFinishing());
        // The screen only finishes itself, so the test drives it through destroy to keep it from
        // lingering into the next redirect.
        controller.pause().stop().destroy();
    }

    /**
     * The state goes in the query and the token and grant type in the fragment; the union body
     * check shows both fragment values reaching the server.
     */
    private static final String STEAM_REDIRECT = SteamAuthActivity.STEAM_AUTH_CALLBACK_URL + "?state={state}#token=steam-tok&grantType=openid";

    @Test
    public void steamSignInFinishesThroughTheThirdLoginScreenAndBindingItToAnotherAccountWorks() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("Steam", result::set);
        redirect(SteamAuthActivity.class, STEAM_REDIRECT);
        JsonObject user = await(result).getAsJsonObject("user");
        assertEquals(result.get(), "STEAM", user.get("loginType").getAsString());
        SdkStandInServer.Request union = server.received().stream()
                .filter(r -> r.path.equals("/api/login/v1/union")).reduce((a, b) -> b).get();
        // The Steam union body is exactly type 10 plus the token and grantType taken from the
        // redirect.
        assertEquals("{\"type\":10,\"token\":\"steam-tok\",\"grantType\":\"openid\"}", union.body);

        // a TapTap account binds Steam: refused, as this Steam account is already the first one
        bridge.logout();
        AtomicReference<String> tap = new AtomicReference<>();
        bridge.loginByType("TapTap", tap::set);
        await(tap);
        List<Integer> events = new ArrayList<>();
        // Registered after the TapTap login, so the list holds only the events that the bind
        // produces.
        bridge.addUserStatusChangeCallback(json -> events.add(JsonParser.parseString(json).getAsJsonObject().get("code").getAsInt()));
        AtomicReference<String> bind = new AtomicReference<>();
        bridge.bindByType("Steam", bind::set);
        // A different Steam token binds to the TapTap account and produces a single bind event.
        redirect(SteamAuthActivity.class, STEAM_REDIRECT.replace("steam-tok", "steam-tok-2"));
        assertEquals("{\"success\":true}", await(bind).toString());
        assertEquals(List.of(UserManager.USER_STATUS_BIND), events);

        AtomicReference<String> taken = new AtomicReference<>();
        bridge.bindByType("Steam", taken::set);
        // The original token belongs to the first Steam account, so binding it again answers error
        // 4098.
        redirect(SteamAuthActivity.class, STEAM_REDIRECT);
        assertEquals(4098, await(taken).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void aRedirectOfAnotherAttemptIsRejected() {
        Fragment fragment = new Fragment();
        // authorize needs a fragment attached to the host; commitNow attaches it synchronously
        // before the call.
        host.getFragmentManager().beginTransaction().add(fragment, "auth").commitNow();
        TestObserver<UnionToken> result = new SteamAuthImpl().authorize(fragment).test();
        // The state "other" cannot equal the generated state, so the observer ends with a
        // ThirdPartyAuthException saying the state does not match.
        redirect(SteamAuthActivity.class, SteamAuthActivity.STEAM_AUTH_CALLBACK_URL + "?state=other#token=t");
        result.assertError(e -> e instanceof LoginException.ThirdPartyAuthException
                && e.getMessage().contains("state is not match"));
    }

    @Test
    public void appleSignInFinishesWithTheCodeOfItsRedirect() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("Apple", result::set);
        // For Apple the callback is the server's web token URL with code and token in the query,
        // and the sign-in finishes with an APPLE user.
        redirect(AppleAuthActivity.class, server.baseUrl() + "/api/login/v1/apple/web/token?code=c1&token=t1");
        assertEquals(result.get(), "APPLE", await(result).getAsJsonObject("user").get("loginType").getAsString());
    }

    /**
     * Builds the smallest request the client reads: a main-frame GET with no redirect, no gesture
     * and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
