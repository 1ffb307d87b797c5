/*
 * Drives InnerBrowserDialog and SecurityJumpAlert inside a Robolectric activity backed by a shadow
 * WebView. setUp allows two scheme prefixes and one host pattern. Each test then loads a URL,
 * idles the main looper, and calls the WebViewClient callbacks and buttons directly. The cases
 * cover allowed links loading in place, other allowed schemes going to an outside activity, a
 * confirmation before leaving for a link outside the pattern, a load-failure overlay with reload,
 * and back navigation that closes the dialog once history runs out.
 */
package com.tapsdk.moment.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.moment.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InnerBrowserDialogTest {
    private static final String PAGE = "https://www.taptap.io/moment/1";
    private Activity activity;
    private InnerBrowserDialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new InnerBrowserDialog();
        dialog.setAllowProtocols(Arrays.asList("https://", "taptap://"));
        // Only links matching this pattern stay inside the dialog; the prefixes list decides which
        // schemes may be handed on at all.
        dialog.setAllowUrls(Collections.singletonList(Pattern.compile("(https|taptap)://[^/]*taptap\\.io(/.*)?")));
    }

    /**
     * Idling the main looper runs the pending fragment work, so getView() can find the WebView for
     * the shadow.
     */
    private ShadowWebView open(String url) {
        dialog.loadUrl(activity, Uri.parse(url));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) dialog.getView().findViewById(R.id.webView));
    }

    /**
     * Takes the first view whose text matches; if there is none, get(0) throws and the test fails.
     */
    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void allowedUrlOpensInTheDialog() {
        ShadowWebView webView = open(PAGE);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(PAGE, webView.getLastLoadedUrl());
        // a link elsewhere in the allow list loads in place; an allowed non-web scheme goes outside
        WebViewClient client = webView.getWebViewClient();
        // False means the WebView loads the link itself; true means the client handled it by
        // starting an activity, checked just below.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://www.taptap.io/moment/2"));
        assertTrue(client.shouldOverrideUrlLoading(null, "taptap://taptap.io/app?id=1"));
        assertEquals(Uri.parse("taptap://taptap.io/app?id=1"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void urlOutsideTheAllowListAsksBeforeLeaving() {
        String outside = "https://example.com/some/long/path/that/is/cut/in/the/message";
        dialog.loadUrl(activity, Uri.parse(outside));
        shadowOf(Looper.getMainLooper()).idle();
        // A link outside the pattern never shows the browser dialog; only the alert fragment is
        // added.
        assertNull(dialog.getDialog());
        SecurityJumpAlert alert = (SecurityJumpAlert) activity.getFragmentManager().findFragmentByTag("SecurityJumpAlert");
        View view = alert.getView();
        // The link is 61 characters long, so the message shows its first 42 followed by "...".
        assertEquals("You are about to open an external link: " + outside.substring(0, 42) + "...",
                ((android.widget.TextView) view.findViewById(R.id.tv_alert_content)).getText().toString());
        click(view, "Cancel");
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        new SecurityJumpAlert().show(activity.getFragmentManager(), Uri.parse(outside));
        shadowOf(Looper.getMainLooper()).idle();
        alert = (SecurityJumpAlert) activity.getFragmentManager().findFragmentByTag("SecurityJumpAlert");
        // a second show while it is up leaves the shown link as the one Confirm opens
        alert.show(activity.getFragmentManager(), Uri.parse("https://example.com/other"));
        click(alert.getView(), "Confirm");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Confirm opens the first link with ACTION_VIEW and closes the alert, as the next line
        // checks.
        assertEquals(Uri.parse(outside), started.getData());
        assertFalse(alert.getDialog() != null && alert.getDialog().isShowing());
    }

    @Test
    public void failedLoadShowsReloadWhichLoadsAgain() {
        ShadowWebView webView = open(PAGE);
        WebView view = (WebView) dialog.getView().findViewById(R.id.webView);
        // A host-lookup failure reported for the main frame, which is what brings up the overlay
        // below.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        webView.getWebViewClient().onReceivedError(view, mainFrameRequest(PAGE), error);
        // Visibility is checked only after onPageFinished, in the order a WebView reports a failed
        // load.
        webView.getWebViewClient().onPageFinished(view, PAGE);
        View failed = dialog.getView().findViewById(R.id.loadFailedLayout);
        assertEquals(View.VISIBLE, failed.getVisibility());

        // Loading a blank page first makes getLastLoadedUrl differ from PAGE, so the next
        // assertion shows that the overlay click reloads the failed page itself.
        view.loadUrl("about:blank");
        failed.performClick();
        assertEquals(PAGE, webView.getLastLoadedUrl());
        webView.getWebViewClient().onPageFinished(view, PAGE);
        // A successful finish hides the overlay with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, failed.getVisibility());

        // after another failure, the next page that loads (here by going back) hides the overlay
        webView.getWebViewClient().onReceivedError(view, mainFrameRequest(PAGE), error);
        webView.getWebViewClient().onPageFinished(view, PAGE);
        assertEquals(View.VISIBLE, failed.getVisibility());
        webView.getWebViewClient().onPageStarted(view, "https://www.taptap.io/moment/0", null);
        webView.getWebViewClient().onPageFinished(view, "https://www.taptap.io/moment/0");
        assertEquals(View.INVISIBLE, failed.getVisibility());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        ShadowWebView webView = open(PAGE);
        // With history available, the back button steps back instead of closing.
        webView.setCanGoBack(true);
        View back = dialog.getView().findViewById(R.id.back);
        back.performClick();
        assertEquals(1, webView.getGoBackInvocations());

        // The back key takes the same path as the back button while history remains; once it is
        // gone, the key dismisses the dialog.
        pressBack();
        assertEquals(2, webView.getGoBackInvocations());
        assertTrue(dialog.getDialog().isShowing());
        webView.setCanGoBack(false);
        pressBack();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());

        open(PAGE);
        // The close button removes the fragment itself, not just its dialog, once the looper runs
        // the removal.
        dialog.getView().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    private void pressBack() {
        // Sends a full press, down then up, and idles so that any dismissal the dialog posts is
        // run before the caller asserts.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports a main-frame GET with no redirect, gesture or headers, so the error counts as a
     * failure of the page rather than of a sub-resource.
     */
    private static WebResourceRequest mainFrameRequest(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
