/*
 * Drives the login bridge end to end under Robolectric against a local HTTP server, started once
 * for the whole class through SdkTestSupport. Each test starts from a cleared user store, a
 * logged-out UserManager and a fresh activity. It then calls the bridge, whose JSON answers arrive
 * through callbacks into AtomicReferences, and await blocks for and parses them. The assertions
 * read both those answers and the requests the server recorded. The server is shared, so tests
 * that reroute an endpoint put the default routes back in a finally block.
 */
package com.xd.intl.account;

import static com.xd.intl.common.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.TextView;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taptap.sdk.TapLoginHelper;
import com.xd.intl.account.ui.AccountSimpleContentDialog;
import com.xd.intl.account.unitybridge.XDGLoginServiceImpl;
import com.xd.intl.account.utils.UserManager;
import com.xd.intl.common.SdkTestSupport;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.widget.XDCommonDialog;
import com.xd.intl.server.AccountEndpoints;
import com.xd.intl.server.SdkStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The engine's login bridge (XDGLoginServiceImpl) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * Static and shared by every test in the class, so a route one test replaces stays replaced
     * for later tests unless that test restores it.
     */
    private static SdkStandInServer server;
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own bridge
     * object.
     */
    private final XDGLoginServiceImpl bridge = new XDGLoginServiceImpl();
    /**
     * Tests that expect a dialog look for its fragment in this activity's fragment manager.
     */
    private Activity activity;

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
        // The SDK is restarted for each test so that state from one test does not carry into the
        // next.
        SdkTestSupport.startForThisTest();
        // Clearing the stored user and the login flag keeps an earlier test's login from letting a
        // "Default" login succeed or from adding status events.
        GlobalUserStore.INSTANCE.clear();
        UserManager.getInstance().setUserLogin(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Matches the recorded path exactly; the query is kept apart from it. Tests use this to wait
     * for background requests or to prove a request was never sent.
     */
    private boolean received(String path) {
        return server.received().stream().anyMatch(r -> r.path.equals(path));
    }

    @Test
    public void tapTapLoginSavesTheUserAnnouncesItAndRefreshesTheToken() throws Exception {
        List<Integer> events = new ArrayList<>();
        // Keeps only the numeric "code" of each status event, so the whole sequence can be
        // compared as a list of ints.
        bridge.addUserStatusChangeCallback(json -> events.add(JsonParser.parseString(json).getAsJsonObject().get("code").getAsInt()));
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("TapTap", result::set);

        // The answer comes asynchronously; await blocks until the reference is set and parses it
        // as a JSON object.
        JsonObject user = await(result).getAsJsonObject("user");
        // The raw answer is the failure message, so a missing "user" shows what came back instead.
        assertNotNull(result.get(), user);
        assertEquals("TAP_TAP", user.get("loginType").getAsString());
        SdkStandInServer.Request union = server.received().stream()
                .filter(r -> r.path.equals("/api/login/v1/union")).findFirst().get();
        JsonObject body = JsonParser.parseString(union.body).getAsJsonObject();
        // Checks the body the SDK built for the union login: type 5 with the "public_profile"
        // scope for this login type.
        assertEquals(5, body.get("type").getAsInt());
        assertEquals("public_profile", body.get("scope").getAsString());
        assertEquals(user.get("userId").getAsString(), GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
        // Exactly one event, the login, so no other status change fired during sign-in.
        assertEquals(List.of(UserManager.USER_STATUS_LOGIN), events);
        // The token refresh follows the login in the background, so the test polls for the request
        // instead of checking it at once.
        SdkTestSupport.await(() -> received("/api/login/v1/token/refresh"));
        AtomicReference<String> active = new AtomicReference<>();
        bridge.isTokenActiveWithType("TapTap", active::set);
        // The answer is read right after the call, so for this login type it is delivered
        // synchronously.
        assertEquals("{\"success\":true}", active.get());

        // the stored account logs in again (DEFAULT) and the session token comes with its token
        AtomicReference<String> again = new AtomicReference<>();
        // "Default" signs in again with the account saved by the login above, so the userId must
        // be unchanged.
        bridge.loginByType("Default", again::set);
        assertEquals(user.get("userId"), await(again).getAsJsonObject("user").get("userId"));
        AtomicReference<String> session = new AtomicReference<>();
        bridge.syncTDSAccount(session::set);
        // The server derives the session token from the user, as "tds-session-" followed by the
        // userId.
        assertEquals("tds-session-" + user.get("userId").getAsString(), await(session).get("sessionToken").getAsString());

        // Logout clears the stored user and sends a logout event last; getUser afterwards answers
        // JSON with an "error" member.
        bridge.logout();
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertEquals(UserManager.USER_STATUS_LOGOUT, (int) events.get(events.size() - 1));
        AtomicReference<String> none = new AtomicReference<>();
        bridge.getUser(none::set);
        assertTrue(none.get(), none.get().contains("\"error\""));
    }

    @Test
    public void aCancelledTapTapSignInAnswersTheErrorAndSavesNothing() throws Exception {
        // Makes the next sign-in report a cancel, which must end as error 40000 before any union
        // request reaches the server.
        TapLoginHelper.answerNextLoginWith(TapLoginHelper.Outcome.CANCEL);
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("TapTap", result::set);
        assertEquals(40000, await(result).getAsJsonObject("error").get("code").getAsInt());
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertTrue(!received("/api/login/v1/union"));
    }

    @Test
    public void loginShowsTheChooserOfTheValidNamesAndATapLogsIn() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // Names are split on commas with surrounding spaces ignored; "Nope" is not a valid type
        // and is dropped, so the chooser lists two entries in input order.
        bridge.login("TapTap, Nope,Steam", result::set);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ViewGroup entries = (ViewGroup) chooser.findViewById(android.R.id.content);
        // The first child of the dialog's content root holds one view per entry; clicking index 0
        // picks TapTap.
        ViewGroup list = (ViewGroup) entries.getChildAt(0);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        assertEquals("TAP_TAP", await(result).getAsJsonObject("user").get("loginType").getAsString());
    }

    @Test
    public void anUnsupportedTypeAnswers4098() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("Google", result::set);
        assertEquals(4098, await(result).getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void anEmailConflictShowsItsDialogAndConfirmingReportsTheError() throws Exception {
        // The union login answers 409 with code 40901 and extra data; the dialog text must contain
        // the email and the conflicting login type from that data.
        server.route("POST", "/api/login/v1/union", r -> SdkStandInServer.Answer.error(409, 40901, "email exists", "d",
                Map.of("email", "a@b.example", "loginType", "TapTap", "conflicts", "[{\"loginType\":\"Google\"}]")));
        try {
            AtomicReference<String> result = new AtomicReference<>();
            bridge.loginByType("TapTap", result::set);
            // The dialog appears only after the network answer is handled, so the test polls for
            // its fragment.
            SdkTestSupport.await(() -> activity.getFragmentManager().findFragmentByTag(AccountSimpleContentDialog.TAG) != null);
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(AccountSimpleContentDialog.TAG);
            TextView message = dialog.getDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString(), message.getText().toString().contains("a@b.example") && message.getText().toString().contains("Google"));
            // No answer is sent while the notice is still open.
            assertNull(result.get());
            // a notice with no cancel button stays on the back key
            SdkTestSupport.pressBack(dialog.getDialog());
            assertTrue(dialog.getDialog().isShowing());
            // button1 is the dialog's positive button; confirming delivers the 40901 error to the
            // login callback.
            dialog.getDialog().findViewById(android.R.id.button1).performClick();
            assertEquals(40901, await(result).getAsJsonObject("error").get("code").getAsInt());
        } finally {
            // Reinstalling the account endpoints replaces the overriding union route with the
            // default one.
            AccountEndpoints.install(server);
        }
    }

    @Test
    public void aRefreshAnsweredAfterLogoutStoresNoToken() throws Exception {
        // The original handler is kept, so the override can delegate to it and the finally block
        // can restore it.
        SdkStandInServer.Handler refresh = server.handler("POST", "/api/login/v1/token/refresh");
        CountDownLatch loggedOut = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // The handler blocks the server thread, for up to 10 seconds, until logout has happened,
        // so the refresh answer reaches a client with no signed-in user.
        server.route("POST", "/api/login/v1/token/refresh", r -> {
            try {
                loggedOut.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            SdkStandInServer.Answer answer = refresh.handle(r);
            answered.set(true);
            return answer;
        });
        try {
            AtomicReference<String> result = new AtomicReference<>();
            bridge.loginByType("TapTap", result::set);
            await(result);
            SdkTestSupport.await(() -> received("/api/login/v1/token/refresh"));
            // Logout must come before releasing the latch; the reverse order would let the refresh
            // finish while still signed in.
            bridge.logout();
            loggedOut.countDown();
            SdkTestSupport.await(answered::get);
            // The answer has been sent, but the client handles it asynchronously; the pause gives
            // that handling time to run before checking that no token was stored.
            Thread.sleep(500);
            assertNull(GlobalUserStore.INSTANCE.getCurrentAccessToken());
        } finally {
            server.route("POST", "/api/login/v1/token/refresh", refresh);
        }
    }

    @Test
    public void aStoredAccountWhoseTokenTheServerRefusesIsLoggedOut() throws Exception {
        XDGUser stored = new XDGUser();
        stored.setId("u1");
        // A user and an access token are saved directly, so "Default" finds what looks like an
        // earlier session without any sign-in.
        GlobalUserStore.INSTANCE.saveXDUser(stored);
        GlobalUserStore.INSTANCE.saveAccessToken(new XDAccessToken("revoked", "mac", "k", "hmac-sha-1"));
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("Default", result::set);
        // The test expects the server to refuse this token, giving error 4101 and removing the
        // stored user.
        assertEquals(4101, await(result).getAsJsonObject("error").get("code").getAsInt());
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void withoutAFacebookSignInTheFacebookTokenCallsAnswerTheirErrors() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        // With no Facebook sign-in, both calls answer at once: the token call gives error code
        // "-1" and the update call gives success false with code -1.
        bridge.getFacebookToken(token::set);
        assertEquals("-1", JsonParser.parseString(token.get()).getAsJsonObject().getAsJsonObject("error").get("code").getAsString());
        AtomicReference<String> update = new AtomicReference<>();
        bridge.updateThirdPlatformTokenWithCallback(update::set);
        JsonObject answer = JsonParser.parseString(update.get()).getAsJsonObject();
        assertEquals(false, answer.get("success").getAsBoolean());
        assertEquals(-1, answer.getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void anAccountInItsDeletionCoolingOffPeriodLogsInWhenTheUserConfirms() throws Exception {
        // install returns the default endpoints, so the override below can hand later info calls
        // to the normal handler.
        AccountEndpoints endpoints = AccountEndpoints.install(server);
        AtomicInteger infoCalls = new AtomicInteger();
        // Only the first info call answers 403 with code 40311 and the dialog texts; every later
        // call gets the normal info, so one confirmation makes exactly two calls.
        server.route("GET", "/api/account/v1/info", r -> infoCalls.getAndIncrement() == 0
                ? SdkStandInServer.Answer.error(403, 40311, "cooling off", "d", Map.of("title", "Deletion pending",
                        "content", "Keep the account?", "negativeButton", "No", "positiveButton", "Keep"))
                : endpoints.userInfo(r));
        try {
            AtomicReference<String> result = new AtomicReference<>();
            bridge.loginByType("TapTap", result::set);
            SdkTestSupport.await(() -> activity.getFragmentManager().findFragmentByTag("XDCommonDialog") != null);
            XDCommonDialog dialog = (XDCommonDialog) activity.getFragmentManager().findFragmentByTag("XDCommonDialog");
            // The common dialog's views are found by tag: "content" holds the message and "sure"
            // is the confirm button.
            assertEquals("Keep the account?", ((TextView) dialog.getView().findViewWithTag("content")).getText().toString());
            dialog.getView().findViewWithTag("sure").performClick();
            assertNotNull(result.get(), await(result).getAsJsonObject("user"));
            assertEquals(2, infoCalls.get());
        } finally {
            // Puts back the default info route that the override replaced.
            AccountEndpoints.install(server);
        }
    }
}
