package com.xd.intl.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.xd.intl.account.v2.domain.auth.SteamAuthImpl;
import com.xd.intl.account.v2.domain.model.LoginException;
import com.xd.intl.account.v2.domain.model.SteamUnionToken;
import com.xd.intl.account.v2.domain.model.UnionToken;
import com.xd.intl.common.SdkTestSupport;
import com.xd.third.login.R;
import com.xd.third.login.ui.SteamAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import io.reactivex.observers.TestObserver;

/** Steam sign-in: SteamAuthImpl opens the web screen, whose callback redirect answers it. */
@RunWith(RobolectricTestRunner.class)
public class SteamSignInTest {
    private Activity host;
    private Fragment fragment;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startForThisTest();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new Fragment();
        host.getFragmentManager().beginTransaction().add(fragment, "auth").commitNow();
    }

    private WebView redirect(Intent started, String state) {
        SteamAuthActivity screen = Robolectric.buildActivity(SteamAuthActivity.class, started).setup().get();
        WebView webView = screen.findViewById(R.id.wv_auth_container);
        String url = SteamAuthActivity.STEAM_AUTH_CALLBACK_URL + "?state=" + state + "#token=steam-tok&grantType=openid";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
        assertTrue(screen.isFinishing());
        return webView;
    }

    @Test
    public void steamSignInFinishesWithTheTokenOfTheCallbackRedirect() {
        TestObserver<UnionToken> result = new SteamAuthImpl().authorize(fragment).test();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SteamAuthActivity.class.getName(), started.getComponent().getClassName());
        Uri authUrl = Uri.parse(started.getStringExtra("extra_bundle_url"));
        assertEquals("steam", authUrl.getQueryParameter("auth_type"));
        assertEquals(SteamAuthActivity.STEAM_AUTH_CALLBACK_URL, authUrl.getQueryParameter("callback_url"));

        redirect(started, authUrl.getQueryParameter("state"));

        SteamUnionToken token = (SteamUnionToken) result.values().get(0);
        assertEquals("steam-tok", token.getToken());
        assertEquals("openid", token.getGrantType());
        assertEquals(Integer.valueOf(10), token.toParams().get("type"));
    }

    @Test
    public void aRedirectOfAnotherAttemptIsRejected() {
        TestObserver<UnionToken> result = new SteamAuthImpl().authorize(fragment).test();
        redirect(shadowOf(host).getNextStartedActivity(), "other-attempt");
        result.assertError(e -> e instanceof LoginException.ThirdPartyAuthException
                && e.getMessage().contains("state is not match"));
    }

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
