/*
 * Exercises the account module against a local server started once for the class. It covers the
 * email and phone code dialog, bindByType through the service registry, and the account centre's
 * bind, unbind, logout and delete flows. Tests run in name order because accounts and bindings
 * made on the server carry from one test to the next. Helpers wait for fragments by tag and fill
 * the code dialog with the code the server recorded for an account. They also find the latest
 * request on a path, so counts are always taken relative to what earlier tests sent.
 */
package com.xd.intl.account;

import static com.xd.intl.common.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.account.R;
import com.xd.intl.account.unitybridge.XDGLoginServiceImpl;
import com.xd.intl.account.utils.UserManager;
import com.xd.intl.common.SdkTestSupport;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.server.AccountBindEndpoints;
import com.xd.intl.server.SdkStandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The code dialog, bindByType and the account centre against the server stand-in. The TapTap
 * stand-in signs in the same user each time: the account centre's test (which ends by deleting
 * that account on the stand-in) runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountCenterTest {
    /**
     * Shared by every test; its received list keeps growing, which is why assertions compare
     * against a count taken first.
     */
    private static SdkStandInServer server;
    private final XDGLoginServiceImpl bridge = new XDGLoginServiceImpl();
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    /** The tap guard keeps its last tap across tests, while each test's clock starts again. */
    @Before
    @After
    public void resetTapGuard() throws Exception {
        // Reaches the static field by reflection. -1000 puts the last accepted tap a full second
        // before a clock that starts at zero, so the first tap of a test is not treated as a
        // repeat.
        java.lang.reflect.Field last = com.xd.intl.common.utils.CheckClickHelper.class.getDeclaredField("lastAcceptedAt");
        last.setAccessible(true);
        last.set(null, -1000L);
    }

    @Before
    public void setUp() throws Exception {
        // Starts each test signed out, with no stored user, so login and bind calls start from the
        // same state.
        SdkTestSupport.startForThisTest();
        GlobalUserStore.INSTANCE.clear();
        UserManager.getInstance().setUserLogin(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Fragments are committed asynchronously, so this waits until the tagged fragment exists and
     * has a view before returning that view.
     */
    private View dialog(String tag) throws InterruptedException {
        SdkTestSupport.await(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Types the account, taps send sendTaps times, types the code the stand-in sent and confirms. */
    private void enterCode(String account, String codeAccount, int sendTaps) throws InterruptedException {
        View otp = dialog("EmailOtpDialogFragment");
        EditText input = otp.findViewById(R.id.et_account_input);
        // The same dialog serves email and phone; opened for an email flow, it must use the email
        // input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
        // A null account keeps whatever the field already holds.
        if (account != null) input.setText(account);
        for (int i = 0; i < sendTaps; i++) otp.findViewById(R.id.tv_send_code).performClick();
        // The send button turns disabled once a request has gone out, so this is the point where
        // the server has a code to hand back.
        SdkTestSupport.await(() -> !otp.findViewById(R.id.tv_send_code).isEnabled());
        ((EditText) otp.findViewById(R.id.et_code_input)).setText(AccountBindEndpoints.codeSentTo(codeAccount));
        otp.findViewById(R.id.tv_log_in).performClick();
    }

    private void tapTapLogin() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // The callback receives a JSON string; await blocks until it is set and returns it parsed.
        bridge.loginByType("TapTap", result::set);
        assertNotNull(await(result).getAsJsonObject("user"));
    }

    private XDGError[] bind(LoginEntryType type) throws Exception {
        // Slot 0 is filled on success, with a placeholder error of code 0 when none is given; slot
        // 1 is filled on failure. Callers read slot 1 at once for refusals or wait until either
        // slot is set.
        XDGError[] answer = new XDGError[2];
        IscServiceManager.service("XDAccount").method("bindByType").call(type,
                (XDGBindResultCallback) (ok, error) -> answer[ok ? 0 : 1] = error != null ? error : new XDGError(0, "ok"));
        return answer;
    }

    private SdkStandInServer.Request last(String path) {
        List<SdkStandInServer.Request> all = server.received();
        // Scans newest first, so the latest request on the path wins; it returns null if the path
        // was never hit.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).path.equals(path)) return all.get(i);
        return null;
    }

    @Test
    public void emailCodeLoginRefusesAnEmptyAccountThenLogsInWithTheCodeSent() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("Email", result::set);
        View otp = dialog("EmailOtpDialogFragment");
        // The same Request object is expected afterwards, which proves that an empty account sends
        // no request.
        SdkStandInServer.Request before = last("/api/login/v1/code");
        otp.findViewById(R.id.tv_send_code).performClick();
        assertEquals("Enter a valid email address", ((TextView) otp.findViewById(R.id.tv_account_input_error)).getText().toString());
        assertEquals(before, last("/api/login/v1/code"));
        otp.findViewById(R.id.tv_user_agreement_title).performClick();
        // The agreement title opens the SDK's web view activity.
        assertEquals(com.xd.intl.common.ui.XDWebViewActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a second tap on send within the second sends no second code
        long sends = server.received().stream().filter(r -> r.path.equals("/api/login/v1/code")).count();
        enterCode("ann@example.com", "ann@example.com", 2);
        JsonObject user = await(result).getAsJsonObject("user");
        assertEquals(sends + 1, server.received().stream().filter(r -> r.path.equals("/api/login/v1/code")).count());
        assertEquals("EMAIL", user.get("loginType").getAsString());
        // A successful login also stores the returned user as the current one.
        assertEquals(user.get("userId").getAsString(), GlobalUserStore.INSTANCE.getCurrentXDUser().getId());

        // TapTap through its auth task (BindModel): the earlier tests' TapTap account owns it, so it is refused
        XDGError[] tap = bind(LoginEntryType.TAP_TAP);
        SdkTestSupport.await(() -> tap[0] != null || tap[1] != null);
        // TAP_TAP is sent to the server as bind type 5.
        assertEquals(5, JsonParser.parseString(last("/api/account/v1/bind").body).getAsJsonObject().get("type").getAsInt());
        assertEquals("This TapTap account is already bound to another account.", tap[1].getMessage());
        // A refused bind leaves the stored bound list unchanged.
        assertTrue(!GlobalUserStore.INSTANCE.getCurrentXDUser().getBoundAccounts().contains("taptap"));
    }

    @Test
    public void phoneCodeLoginGoesThroughTheCaptchaAndRefusesAWrongCode() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        bridge.loginByType("Phone", result::set);
        View otp = dialog("EmailOtpDialogFragment");
        otp.findViewById(R.id.tv_phone_area_code).performClick();
        ViewGroup areas = (ViewGroup) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Child 1 is the second area entry, which the next line expects to read "TW +886".
        areas.getChildAt(1).performClick();
        assertEquals("TW +886", ((TextView) otp.findViewById(R.id.tv_phone_area_code)).getText().toString());
        ((EditText) otp.findViewById(R.id.et_account_input)).setText("91234567");
        long before = server.received().stream().filter(r -> r.path.equals("/api/login/v1/code")).count();
        for (int i = 0; i < 3; i++) {
            otp.findViewById(R.id.tv_send_code).performClick();
            // For example, with 4 earlier sends, the waits target 5, 6 and 7, so each tap is seen
            // to send exactly one request.
            long sends = before + i + 1;
            SdkTestSupport.await(() -> server.received().stream().filter(r -> r.path.equals("/api/login/v1/code")).count() == sends);
            Thread.sleep(1100); // the view model takes one action a second
        }
        // the third request gets the risk answer: the captcha step, whose token goes with the next request
        Fragment otpFragment = activity.getFragmentManager().findFragmentByTag("EmailOtpDialogFragment");
        // The captcha is a child of the code dialog and gets its question after it opens, so the
        // wait covers both.
        SdkTestSupport.await(() -> {
            Fragment f = otpFragment.getChildFragmentManager().findFragmentByTag("CaptchaDialogFragment");
            return f != null && f.getView() != null
                    && ((TextView) f.getView().findViewWithTag("question")).getText().length() > 0;
        });
        View captcha = otpFragment.getChildFragmentManager().findFragmentByTag("CaptchaDialogFragment").getView();
        // The question reads "a + b", so q[0] and q[2] are the operands; for "3 + 4" the answer
        // typed is 7.
        String[] q = ((TextView) captcha.findViewWithTag("question")).getText().toString().split(" ");
        ((EditText) captcha.findViewWithTag("answer")).setText(String.valueOf(Integer.parseInt(q[0]) + Integer.parseInt(q[2])));
        captcha.findViewWithTag("verify").performClick();
        // The captcha's token goes out as the Risk-Authenticate-Sig header on the next code
        // request.
        SdkTestSupport.await(() -> last("/api/login/v1/code").header("Risk-Authenticate-Sig") != null);
        // The phone account is sent as the area digits, a space and the number.
        assertEquals("886 91234567", JsonParser.parseString(last("/api/login/v1/code").body).getAsJsonObject().get("account").getAsString());

        ((EditText) otp.findViewById(R.id.et_code_input)).setText("wrong");
        otp.findViewById(R.id.tv_log_in).performClick();
        SdkTestSupport.await(() -> last("/api/login/v1/union") != null);
        // Waiting past the one-action-a-second limit means a late answer would have arrived; none
        // has, so a wrong code leaves the login open.
        Thread.sleep(1100);
        assertNull(result.get());
        ((EditText) otp.findViewById(R.id.et_code_input)).setText(AccountBindEndpoints.codeSentTo("886 91234567"));
        otp.findViewById(R.id.tv_log_in).performClick();
        assertEquals("PHONE", await(result).getAsJsonObject("user").get("loginType").getAsString());
    }

    @Test
    public void bindByTypeRefusesAndBindsEmailByCodeUpdatingTheCachedList() throws Exception {
        // Both refusals come while signed out: GUEST with 9999 and EMAIL with 4098, each answered
        // before the call returns.
        assertEquals(9999, bind(LoginEntryType.GUEST)[1].getCode());
        assertEquals(4098, bind(LoginEntryType.EMAIL)[1].getCode());
        AtomicReference<String> refused = new AtomicReference<>();
        bridge.bindByType("Email", refused::set);
        assertEquals("Please Login First.", await(refused).getAsJsonObject("error").get("errorMsg").getAsString());
        tapTapLogin();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the bind is refused with 4100; the saved network info is put
        // back straight after.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(4100, bind(LoginEntryType.EMAIL)[1].getCode());
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(network);

        XDGError[] answer = bind(LoginEntryType.EMAIL);
        enterCode("bob@example.com", "bob@example.com", 1);
        SdkTestSupport.await(() -> answer[0] != null || answer[1] != null);
        assertNull(answer[1]);
        // A successful email bind updates the cached bound list of the current user.
        assertTrue(GlobalUserStore.INSTANCE.getCurrentXDUser().getBoundAccounts().contains("email"));
    }

    /** The code dialog gone without a result answers: its back key a cancel, a notice's "Got it" over it a failure. */
    @Test
    public void codeDialogClosedByBackOrByANoticeAnswersTheLogin() throws Exception {
        AtomicReference<String> closed = new AtomicReference<>();
        bridge.loginByType("Email", closed::set);
        // The close icon's answer is kept as the reference for the back-key case.
        dialog("EmailOtpDialogFragment").findViewById(R.id.iv_close).performClick();
        JsonObject closeAnswer = await(closed);
        AtomicReference<String> back = new AtomicReference<>();
        bridge.loginByType("Email", back::set);
        dialog("EmailOtpDialogFragment");
        SdkTestSupport.pressBack(((DialogFragment) activity.getFragmentManager().findFragmentByTag("EmailOtpDialogFragment")).getDialog());
        assertEquals(closeAnswer.get("error"), await(back).get("error"));

        // The normal handler is saved so that the finally block can restore it for the tests that
        // follow in name order.
        SdkStandInServer.Handler union = server.handler("POST", "/api/login/v1/union");
        // A 409 conflict naming another login type makes the dialog show a notice instead of
        // completing the login.
        server.route("POST", "/api/login/v1/union", r -> SdkStandInServer.Answer.error(409, 40902, "conflict", "d",
                Map.of("email", "cy@example.com", "loginType", "Email", "conflicts", List.of(Map.of("loginType", "TapTap")))));
        try {
            AtomicReference<String> notice = new AtomicReference<>();
            bridge.loginByType("Email", notice::set);
            enterCode("cy@example.com", "cy@example.com", 1);
            // Pressing the notice's button1 must answer the pending login with an error.
            dialog("AccountSimpleContentDialog").findViewById(android.R.id.button1).performClick();
            assertNotNull(notice.get(), await(notice).getAsJsonObject("error"));
        } finally {
            server.route("POST", "/api/login/v1/union", union);
        }
    }

    /** Runs after the bind test, whose user has TapTap and the email bob@example.com bound. */
    @Test
    public void centreUnbindsTheEmailByCodeAndLogsOutAfterConfirming() throws Exception {
        List<Integer> events = new ArrayList<>();
        // Records every status code; this test waits for 4098 after the unbind.
        UserManager.getInstance().addUserStatusChangeCallback((code, msg) -> events.add(code));
        tapTapLogin();
        ViewGroup rows = userCenterRows();
        // The row tagged "Email" shows the address bound by the earlier bind test.
        assertTrue(((TextView) rows.findViewWithTag("Email").findViewById(R.id.tv_login_type_title)).getText().toString().contains("bob@example.com"));
        row(rows, "Email").performClick();
        // button2 of this dialog goes on with the unbind; the same button confirms the logout
        // below.
        childDialog("AccountSimpleContentDialog").findViewById(android.R.id.button2).performClick();
        // the code dialog asks for the unbind code as it opens
        View otp = dialog("EmailOtpDialogFragment");
        SdkTestSupport.await(() -> !otp.findViewById(R.id.tv_send_code).isEnabled());
        ((EditText) otp.findViewById(R.id.et_code_input)).setText(AccountBindEndpoints.codeSentTo("bob@example.com"));
        otp.findViewById(R.id.tv_log_in).performClick();
        SdkTestSupport.await(() -> events.contains(4098));
        // The list reloads with six rows, and the Email row's bound status is hidden.
        SdkTestSupport.await(() -> rows.getChildCount() == 6 && rows.findViewWithTag("Email").findViewById(R.id.tv_bind_status).getVisibility() == View.GONE);

        // Runs two seconds of delayed main-looper work before the next tap.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        dialog("AccountSafeFragment").findViewById(R.id.btn_logout).performClick();
        childDialog("AccountSimpleContentDialog").findViewById(android.R.id.button2).performClick();
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void centreShowsTheRetryViewWhenTheListDoesNotLoad() throws Exception {
        com.xd.intl.common.bean.XDGUser user = new com.xd.intl.common.bean.XDGUser();
        // A user with no token makes the bind list request fail, which brings up the retry view
        // with the server's message.
        user.setId("u-no-token");
        GlobalUserStore.INSTANCE.saveXDUser(user);
        bridge.showUserCenter();
        View center = dialog("AccountSafeFragment");
        View retry = center.findViewById(R.id.ll_error_view);
        SdkTestSupport.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Unauthorized", ((TextView) center.findViewById(R.id.tv_error_tips)).getText().toString());
        long lists = server.received().stream().filter(r -> r.path.equals("/api/account/v1/bind/list")).count();
        retry.performClick();
        // A retry tap sends exactly one more list request.
        SdkTestSupport.await(() -> server.received().stream().filter(r -> r.path.equals("/api/account/v1/bind/list")).count() == lists + 1);
    }

    private ViewGroup userCenterRows() throws InterruptedException {
        bridge.showUserCenter();
        View center = dialog("AccountSafeFragment");
        ViewGroup rows = center.findViewById(R.id.ll_bind_container);
        // The centre shows its rows only after the list loads; six rows is the full set.
        SdkTestSupport.await(() -> rows.getChildCount() == 6 && rows.getVisibility() == View.VISIBLE);
        return rows;
    }

    private View row(ViewGroup rows, String name) {
        // Each row is found by its tag, and the action button inside it is what gets tapped.
        return rows.findViewWithTag(name).findViewById(R.id.btn_handle_bind);
    }

    private void answer(String tag, int button) throws InterruptedException {
        View dialog = dialog(tag);
        dialog.findViewById(button).performClick();
        SdkTestSupport.await(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag("AccountSafeFragment");
            return f == null || f.getChildFragmentManager().findFragmentByTag(tag) == null
                    || !((DialogFragment) f.getChildFragmentManager().findFragmentByTag(tag)).isAdded();
        });
    }

    private View childDialog(String tag) throws InterruptedException {
        // Dialogs opened by the centre live in its child FragmentManager, so the activity's
        // manager cannot find them by tag.
        SdkTestSupport.await(() -> {
            Fragment c = activity.getFragmentManager().findFragmentByTag("AccountSafeFragment");
            Fragment f = c == null ? null : c.getChildFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getFragmentManager().findFragmentByTag("AccountSafeFragment").getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void accountCentreBindsLineRefusesTheLastAccountAndDeletesTheAccount() throws Exception {
        List<Integer> events = new ArrayList<>();
        UserManager.getInstance().addUserStatusChangeCallback((code, msg) -> events.add(code));
        tapTapLogin();
        String userId = GlobalUserStore.INSTANCE.getCurrentXDUser().getId();
        ViewGroup rows = userCenterRows();
        View center = dialog("AccountSafeFragment");
        assertEquals("ID:" + userId, ((TextView) center.findViewById(R.id.tv_current_user_id)).getText().toString());

        // the only bound account is not unbound
        row(rows, "TapTap").performClick();
        // With one bound account, tapping its row opens no confirmation.
        assertNull(activity.getFragmentManager().findFragmentByTag("AccountSafeFragment").getChildFragmentManager().findFragmentByTag("AccountSimpleContentDialog"));

        // LINE: the third-login module signs in, the stand-in gets the bind with type 6
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        row(rows, "Line").performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<?> line = Robolectric.buildActivity(started.getComponent().getClassName().equals(com.xd.third.login.ui.LineAuthActivity.class.getName()) ? com.xd.third.login.ui.LineAuthActivity.class : null, started).setup();
        // Takes the auth request the activity started for a result and runs it in its own
        // activity. The next line hands that activity's result code and intent back, as the
        // platform would.
        org.robolectric.shadows.ShadowActivity.IntentForResult login = org.robolectric.Shadows.shadowOf(line.get()).getNextStartedActivityForResult();
        org.robolectric.shadows.ShadowActivity sdk = org.robolectric.Shadows.shadowOf(Robolectric.buildActivity(com.linecorp.linesdk.auth.internal.LineAuthenticationActivity.class, login.intent).setup().get());
        org.robolectric.Shadows.shadowOf(line.get()).receiveResult(login.intent, sdk.getResultCode(), sdk.getResultIntent());
        SdkTestSupport.await(() -> last("/api/account/v1/bind") != null);
        JsonObject body = JsonParser.parseString(last("/api/account/v1/bind").body).getAsJsonObject();
        assertEquals(6, body.get("type").getAsInt());
        // The bind carries type 6 and the token produced by the auth activity's result.
        assertEquals("line-web-1000000000-profile", body.get("token").getAsString());
        SdkTestSupport.await(() -> events.contains(4097));

        // TapTap made the account: unbinding it goes to deleting the account, after two dialogs each
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Waits for the list to reload with the Line row marked as bound before going on.
        SdkTestSupport.await(() -> rows.getChildCount() == 6
                && rows.findViewWithTag("Line").findViewById(R.id.tv_bind_status).getVisibility() == View.VISIBLE);
        row(rows, "TapTap").performClick();
        childDialog("AccountSimpleContentDialog").findViewById(android.R.id.button2).performClick();
        childDialog("AccountConfirmDialog").findViewById(android.R.id.button1).performClick();
        SdkTestSupport.await(() -> last("/api/account/v1/unbind") != null);
        // After the unbind request, a second dialog pair leads to deleting the account, which
        // signs the user out.
        childDialog("AccountSimpleContentDialog").findViewById(android.R.id.button2).performClick();
        childDialog("AccountConfirmDialog").findViewById(android.R.id.button1).performClick();
        SdkTestSupport.await(() -> GlobalUserStore.INSTANCE.getCurrentXDUser() == null);
        assertNotNull(last("/api/account/v1/delete"));
    }
}
