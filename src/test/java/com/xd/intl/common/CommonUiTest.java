/*
 * Checks small SDK pieces on Robolectric: the notification activity and its web fragment, the web
 * view client's script injection, toasts, the TapSDK start helper, edge-to-edge window setup, the
 * tap guard, version comparison and URL query parsing. Each test builds its own activity or object
 * and reads the outcome back through Robolectric shadows or the platform getters. Before each
 * test, SdkTestSupport points LifeUtil at this test's Application and waits until XDGSDK reports
 * it is initialized.
 */
package com.xd.intl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapsdk.bootstrap.TapBootstrap;
import com.tds.common.entities.TapConfig;
import com.xd.intl.common.entities.TapDBConfig;
import com.xd.intl.common.entities.TapSdkConfig;
import com.xd.intl.common.firebase.view.NotificationActivity;
import com.xd.intl.common.firebase.view.NotificationWebFragment;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.ConfiguredWebViewClient;
import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.TapSDKHelper;
import com.xd.intl.common.utils.ToastUtils;
import com.xd.intl.common.utils.VersionComparatorKt;
import com.xd.intl.common.utils.XDEdgeToEdgeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class CommonUiTest {

    @Before
    public void startSdk() throws Exception {
        // Each Robolectric test gets a new Application, so this must run before any SDK call in
        // the test.
        SdkTestSupport.startForThisTest();
    }

    @Test
    public void notificationOpensItsUrlInTheContentFrame() {
        // The "url" extra is what the activity hands to its web fragment; its value is checked
        // unchanged below.
        Intent intent = new Intent().putExtra("url", "https://studio-global.example/notice/1");
        ActivityController<NotificationActivity> controller =
                Robolectric.buildActivity(NotificationActivity.class, intent).setup();
        NotificationActivity activity = controller.get();
        // Runs the queued main-thread work so the fragment transaction is committed before the
        // lookup.
        ShadowLooper.idleMainLooper();
        // The id is found by name at runtime, so this lookup depends on the resource being called
        // tds_fl_content.
        NotificationWebFragment fragment = (NotificationWebFragment) activity.getSupportFragmentManager()
                .findFragmentById(activity.getResources().getIdentifier("tds_fl_content", "id", activity.getPackageName()));
        WebView webView = (WebView) fragment.getView();
        assertEquals("https://studio-global.example/notice/1", shadowOf(webView).getLastLoadedUrl());

        // With no "url" extra, the activity finishes itself during setup, which isFinishing shows.
        NotificationActivity empty = Robolectric.buildActivity(NotificationActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void bridgeScriptIsInjectedIntoLoadedPages() {
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        // The client is built with a null argument; the assertion shows the script reaches the
        // page through loadUrl, since the shadow records it as the last loaded URL.
        new ConfiguredWebViewClient(null).onPageFinished(webView, "https://news.studio-global.example/a");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.xd_android.methodInvoke"));
    }

    @Test
    public void toastShowsTheTextInTheSdkStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The text is a format string: "%d%%" with 5 becomes "5%", so the toast reads "Saved 5%".
        ToastUtils.showShort(activity, "Saved %d%%", 5);
        // The toast is posted to the main looper, so it only exists after idling.
        ShadowLooper.idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved 5%", ((TextView) toast.getView()).getText().toString());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }

    @Test
    public void tapSdkStartsWithTheGlobalRegionAndTheAnalyticsChannel() {
        TapSdkConfig config = new TapSdkConfig();
        config.clientId = "tap-client";
        config.clientToken = "tap-token";
        config.evsaNorConfig = new TapDBConfig();
        config.evsaNorConfig.channel = "store-a";
        config.evsaNorConfig.enable = true;
        // The analytics block is enabled with a channel, so the started config should carry both
        // through.
        TapSDKHelper.initTapSDK(Robolectric.buildActivity(Activity.class).setup().get(), config);
        TapConfig started = TapBootstrap.getConfig();
        assertEquals("tap-client", started.clientId);
        // The region type is checked as the raw number the helper sets.
        assertEquals(1, started.regionType);
        assertEquals("store-a", started.evsaNorConfig.getChannel());
        assertTrue(started.evsaNorConfig.isEnable());
    }

    @Test
    public void edgeToEdgeDrawsBehindTransparentBars() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDEdgeToEdgeUtil.INSTANCE.enableEdgeToEdge(activity.getWindow());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(activity.getWindow().isNavigationBarContrastEnforced());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void aSecondTapWithinASecondIsDropped() {
        // Moves the clock 2 s forward first, so a tap remembered from earlier is over a second old
        // and the first call counts as fresh.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        // false means the tap is accepted; the immediate second call returns true and is dropped,
        // and after 1 s a tap is accepted again.
        assertFalse(CheckClickHelper.antiShakeClickWithTips());
        assertTrue(CheckClickHelper.antiShakeClickWithTips());
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        assertFalse(CheckClickHelper.antiShakeClickWithTips());
    }

    @Test
    public void versionsCompareByNumberNotText() {
        // Compared as text "1.10.0" would sort below "1.9.9"; by number 10 > 9, so it is greater.
        assertTrue(VersionComparatorKt.graterThan("1.10.0", "1.9.9"));
        // "1.2" against "1.2.0" must not count as greater, and a part that is not a number ("x")
        // must not either.
        assertFalse(VersionComparatorKt.graterThan("1.2", "1.2.0"));
        assertFalse(VersionComparatorKt.graterThan("1.x", "1.0"));
    }

    @Test
    public void queryParsingKeepsOnlyWellFormedPairs() {
        // Traced pair by pair: x=1 kept; bad=%zz has an invalid percent escape and is dropped; y
        // has no '=' and maps to ""; z=a=b has two '=' and is dropped; w=%20 decodes to a space.
        Bundle bundle = HttpUtils.parseUrlQueryString("x=1&bad=%zz&y&z=a=b&w=%20");
        assertEquals("1", bundle.getString("x"));
        assertEquals("", bundle.getString("y"));
        assertEquals(" ", bundle.getString("w"));
        assertFalse(bundle.containsKey("z"));
        assertFalse(bundle.containsKey("bad"));
    }
}
