/*
 * Drives ShareTask for Facebook, LINE and Twitter under Robolectric and records each callback in
 * results as "success", "cancel" or "failed:<message>". Robolectric does not run started
 * activities. So tests take the intent the sharing activity started and either hand a result back
 * with receiveResult or build the target activity themselves. installApp adds a package and an
 * intent filter to the shadow package manager so checks for the app find it. checkActivities(true)
 * makes starting an activity that nothing matches fail, as on a device. Each share idles the main
 * looper so posted callbacks have run before the asserts.
 */
package com.xd.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.FacebookInitProvider;
import com.xd.share.bridge.TwitterShareActivity;
import com.xd.share.callback.XDGShareCallback;
import com.xd.share.model.ShareHolder;
import com.xd.share.model.ShareTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTaskTest {
    /**
     * Filled in callback order; tests compare the whole list, so an extra or missing callback
     * fails them.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    private final XDGShareCallback callback = new XDGShareCallback() {
        @Override public void shareSuccess() { results.add("success"); }
        @Override public void shareCancel() { results.add("cancel"); }
        @Override public void shareFailed(String message) { results.add("failed:" + message); }
    };

    @Before
    public void setUp() {
        // As on a device, where the manifest's FacebookInitProvider starts the Facebook SDK.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.xd.ssrpgtw.FacebookInitProvider");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted at install on a device, as the manifest asks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    private void idle() {
        // Runs every task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void share(int platform, ShareHolder holder) {
        // A new task for each share, all reporting to the one shared callback.
        new ShareTask(platform, holder).share(activity, callback);
        idle();
    }

    /** Runs the started FacebookActivity and hands its result back to the sharing activity. */
    private void finishFacebookActivity(ShadowActivity.IntentForResult started) {
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<FacebookActivity> facebook =
                Robolectric.buildActivity(FacebookActivity.class, started.intent).create();
        ShadowActivity shadow = shadowOf(facebook.get());
        // Delivers that result to the sharing activity as the framework would, matched by the
        // start intent.
        shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** An app with an activity for action and scheme (or any type without a scheme). */
    private void installApp(String packageName, String activityName, String action, String scheme) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A scheme makes the filter match view intents with that scheme; without one it takes any
        // MIME type, as a send intent carries a type, not a URI.
        if (scheme != null) filter.addDataScheme(scheme);
        else filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void facebookLinkWithQuoteGoesToTheWebDialogAndItsAnswerMaps() {
        share(ShareTask.PLATFORM_FACEBOOK, new ShareHolder.Builder()
                .setShareType(ShareHolder.TYPE_LINK_QUOTE).setMessage("quote").setLinkUrl("https://example.com/a").build());
        // A link with a quote opens FacebookActivity for a result, and no callback has run yet.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(results.isEmpty());
        // The web dialog posted: FacebookActivity answers with the post id.
        Bundle posted = new Bundle();
        // A result bundle holding a post id maps to success.
        posted.putString("post_id", "1_2");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(started.intent, posted, null));
        idle();
        assertEquals(List.of("success"), results);

        share(ShareTask.PLATFORM_FACEBOOK, new ShareHolder.Builder()
                .setShareType(ShareHolder.TYPE_LINK).setLinkUrl("https://example.com/b").build());
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel result carrying FacebookOperationCanceledException maps to cancel, added after
        // the earlier success.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException()));
        idle();
        assertEquals(List.of("success", "cancel"), results);
    }

    @Test
    public void facebookBitmapsWithoutAppOrLoginFailThroughTheSdk() {
        share(ShareTask.PLATFORM_FACEBOOK, new ShareHolder.Builder().setShareType(ShareHolder.TYPE_BITMAP)
                .addBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build());
        // The Facebook screen answers with an error, which the task passes on as a failure.
        finishFacebookActivity(shadowOf(activity).getNextStartedActivityForResult());
        // Photos go through the Facebook app, or the web dialog of a logged-in user.
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("failed:Unable to show the provided content"));
    }

    @Test
    public void facebookMissingLinkFailsThroughTheSdkCallback() {
        // A link share with no link URL fails with the Facebook SDK's own message.
        share(ShareTask.PLATFORM_FACEBOOK, new ShareHolder.Builder().setShareType(ShareHolder.TYPE_LINK).build());
        finishFacebookActivity(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("failed:Content Url must be an http:// or https:// url"), results);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
    public void facebookImagePathThatCannotBeReadFails() {
        // The image at this path cannot be read, so the task fails with the path in its message,
        // and the test starts no Facebook screen.
        share(ShareTask.PLATFORM_FACEBOOK, new ShareHolder.Builder()
                .setShareType(ShareHolder.TYPE_IMAGE_URI).setImageUri(Uri.parse("/sdcard/missing.png")).build());
        assertEquals(List.of("failed:facebook share error, image not found: /sdcard/missing.png"), results);
    }

    @Test
    public void lineSharesTextAndLinkThroughTheLineScheme() throws Exception {
        // With checkActivities on, the start only succeeds because LINE is registered for the line
        // scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
        installApp("jp.naver.line.android", "jp.naver.line.android.activity.SchemeActivity", Intent.ACTION_VIEW, "line");
        share(ShareTask.PLATFORM_LINE, new ShareHolder.Builder()
                .setShareType(ShareHolder.TYPE_LINK).setMessage("hi").setLinkUrl("https://example.com").build());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("line://msg/text/hi https://example.com", sent.getData().toString());
        assertEquals(List.of("success"), results);
    }

    @Test
    public void lineNotInstalledFails() {
        shadowOf(activity.getApplication()).checkActivities(true);
        // LINE is not installed, so the start fails and the task reports "LINE share failed: "
        // with the reason.
        share(ShareTask.PLATFORM_LINE, new ShareHolder.Builder()
                .setShareType(ShareHolder.TYPE_IMAGE_URI).setImageUri(Uri.parse("file:///sdcard/a.png")).build());
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("failed:LINE share failed: "));
    }

    @Test
    public void twitterComposerResultMapsToSuccess() throws Exception {
        // The composer takes send intents of any type; checkActivities stays off in this test.
        installApp(TwitterShareActivity.TWITTER_PACKAGE, "com.twitter.composer.ComposerActivity", Intent.ACTION_SEND, null);
        share(ShareTask.PLATFORM_TWITTER, new ShareHolder.Builder().setMessage("hi")
                .setLinkUrl("https://example.com").setImageUri(Uri.parse("content://com.xd.ssrpgtw.fileprovider/cache/a.png")).build());
        // The share starts TwitterShareActivity, which in turn starts the composer for a result.
        Intent bridge = shadowOf(activity).getNextStartedActivity();
        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, bridge).setup().get();
        ShadowActivity.IntentForResult composer = shadowOf(twitter).getNextStartedActivityForResult();
        assertEquals(TwitterShareActivity.TWITTER_PACKAGE, composer.intent.getPackage());
        // The text is the message, a space, then the link.
        assertEquals("hi https://example.com", composer.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.xd.ssrpgtw.fileprovider/cache/a.png",
                composer.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(results.isEmpty());
        // RESULT_OK maps to success, and the bridge activity finishes itself.
        shadowOf(twitter).receiveResult(composer.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("success"), results);
        assertTrue(twitter.isFinishing());
    }

    @Test
    public void twitterWithNothingToTakeTheShareFailsWithTheReason() {
        shadowOf(activity.getApplication()).checkActivities(true);
        // With nothing installed and checkActivities on, the bridge's start of the composer fails
        // and is reported as "twitter share error: " with the reason.
        share(ShareTask.PLATFORM_TWITTER, new ShareHolder.Builder().setMessage("hi").build());
        Robolectric.buildActivity(TwitterShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("failed:twitter share error: "));
    }
}
