/*
 * Drives LINE sign-in through the ISC service "XDThirdLogin" and checks the token map or XDGError
 * its callback receives. lineLogin opens LineAuthActivity from the intent the host started. It
 * then builds LineAuthenticationActivity from the request LineAuthActivity started and hands that
 * activity's result back. The system property named by RESULT_PROPERTY picks that activity's
 * outcome and is cleared after each test.
 */
package com.xd.third.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.SdkTestSupport;
import com.xd.intl.server.SdkStandInServer;
import com.xd.third.login.ui.LineAuthActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/**
 * LINE sign-in as the account centre starts it: "XDThirdLogin".lineLogin through ISC, the LINE
 * screen, the LINE SDK stand-in's answer, and the token handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {
    private static SdkStandInServer server;
    /**
     * Set together with error by each lineLogin callback, so after repeated calls they hold the
     * latest answer.
     */
    private Map<String, Object> token;
    private XDGError error;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    @After
    public void clearOutcome() {
        // Clears the chosen outcome so a cancel or error set by one test does not carry into the
        // next.
        System.clearProperty(LineAuthenticationActivity.RESULT_PROPERTY);
    }

    /** Binds LINE as the account centre does and runs the screens the start opens. */
    private void lineLogin() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IscServiceManager.service("XDThirdLogin").method("lineLogin").call(host,
                (Callback<Map<String, Object>>) (t, e) -> { token = t; error = e; });
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LineAuthActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LineAuthActivity> line = Robolectric.buildActivity(LineAuthActivity.class, started).setup();
        ShadowActivity.IntentForResult login = shadowOf(line.get()).getNextStartedActivityForResult();
        // When LineAuthActivity starts no login for a result, as with a missing config, there is
        // nothing more to run.
        if (login == null) return;
        ShadowActivity sdk = shadowOf(Robolectric.buildActivity(LineAuthenticationActivity.class, login.intent).setup().get());
        // Hands the LINE screen's result code and data back to LineAuthActivity, which turns them
        // into the callback's answer.
        shadowOf(line.get()).receiveResult(login.intent, sdk.getResultCode(), sdk.getResultIntent());
    }

    @Test
    public void lineSignInHandsBackTheTokenForTheBind() throws Exception {
        lineLogin();
        assertNull(error);
        // No LINE app on the device: the browser login answered, with the shipped channel id.
        assertEquals("line-web-1000000000-profile", token.get("token"));
        // The secret is "U" followed by the hex of the channel id string's hash code.
        assertEquals("U" + Integer.toHexString("1000000000".hashCode()), token.get("secret"));
        assertEquals(6, token.get("type"));

        // With the LINE app installed, the app login answers.
        PackageInfo lineApp = new PackageInfo();
        lineApp.packageName = "jp.naver.line.android";
        // Once the LINE app's package is present, the app login answers instead of the browser
        // one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(lineApp);
        lineLogin();
        assertEquals("line-app-1000000000-profile", token.get("token"));
    }

    @Test
    public void cancelErrorAndMissingConfigAnswerTheirCodes() throws Exception {
        System.setProperty(LineAuthenticationActivity.RESULT_PROPERTY, "cancel");
        lineLogin();
        assertNull(token);
        assertEquals(LineAuthActivity.LINE_AUTH_CANCEL, error.getCode());

        System.setProperty(LineAuthenticationActivity.RESULT_PROPERTY, "error");
        lineLogin();
        assertEquals(LineAuthActivity.LINE_AUTH_FAIL, error.getCode());

        // With no LINE config, sign-in fails with LINE_AUTH_FAIL and the config message.
        XDConfigManager.getInstance().getXdConfig().lineConfig = null;
        lineLogin();
        assertEquals(LineAuthActivity.LINE_AUTH_FAIL, error.getCode());
        assertEquals("line config is empty, please check XDConfig.json file", error.getMessage());
    }

    @Test
    public void twitterTokenIsNotActiveHere() throws Exception {
        // The service's isTwitterTokenActive answers Boolean.FALSE.
        assertEquals(Boolean.FALSE, IscServiceManager.service("XDThirdLogin").method("isTwitterTokenActive").call());
    }
}
