/*
 * Covers ShareManager's TapTap and TikTok shares under Robolectric, collecting ShareResult values
 * in results and comparing whole lists. installApp adds a package, and can add an activity that
 * takes send and multi-send intents of any type. That lets tests tell an app that is absent, one
 * that is present without that screen, and one that is present with it. TikTok's answers are
 * simulated by creating TikTokShareActivity with error extras, by sending its stay broadcast, or
 * by stopping and restarting the host activity. FileProvider's static cache is cleared before each
 * test so content Uris match that test's folders.
 */
package com.xd.sharing.mix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import androidx.core.content.FileProvider;

import com.taptapshare.TapTapShare;
import com.tiktok.open.sdk.share.ShareApi;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.sharing.mix.base.ShareResult;
import com.xd.sharing.mix.impl.ShareManager;
import com.xd.sharing.mix.impl.taptap.TapTapShareParam;
import com.xd.sharing.mix.impl.tiktok.TikTokShareActivity;
import com.xd.sharing.mix.impl.tiktok.TikTokShareParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {
    private final List<ShareResult> results = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's app folders for the whole process; each
        // test here has its own folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The controller is kept so a test can pause, stop, restart and resume the host.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private void installApp(String packageName, boolean withShareScreen) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Without a share screen only the package exists, which the TapTap case reports as an
        // outdated version.
        if (!withShareScreen) return;
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private File imageFile() throws Exception {
        // A few bytes written into the app's cache folder, so a content Uri can be made for the
        // file.
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        return file;
    }

    @Test
    public void tapTapShareFromParcelledBuilderParam() throws Exception {
        installApp("com.taptap.global", true);
        TapTapShareParam built = TapTapShareParam.newBuilder().setAppId("123").setTitle("t")
                .setHashtagIds("9").setFailUrl("https://example.com/fail").setContentText("body").build();
        Parcel parcel = Parcel.obtain();
        // The built param is written to a Parcel and rebuilt through CREATOR, so the share uses
        // the rebuilt copy and the asserts show every field survived.
        built.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start before reading it back.
        parcel.setDataPosition(0);
        TapTapShareParam param = TapTapShareParam.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        ShareManager.getInstance().share(activity, param, new byte[]{(byte) 0x89, 'P', 'N', 'G'}, results::add);
        // TapTap's result is given at once, as Success(false), right after the start.
        assertEquals(List.of(new ShareResult.Success(false)), results);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taptap.global", sent.getPackage());
        assertEquals("123", sent.getStringExtra(TapTapShare.EXTRA_APP_ID));
        assertEquals("t", sent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("body", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://example.com/fail", sent.getStringExtra(TapTapShare.EXTRA_FAIL_URL));
        // The image data given with the share goes as a content Uri of the cached file.
        ArrayList<Uri> images = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", images.get(0).getScheme());
    }

    @Test
    public void tapTapReturnCodesMap() throws Exception {
        TapTapShareParam param = TapTapShareParam.newBuilder().setAppId("123").setTitle("t").build();
        // The three calls meet three cases in order: no package gives -3, the package without its
        // share screen gives -4, and a param with no app id gives -1.
        ShareManager.getInstance().share(activity, param, results::add);
        installApp("com.taptap", false);
        ShareManager.getInstance().share(activity, param, results::add);
        ShareManager.getInstance().share(activity, TapTapShareParam.newBuilder().setTitle("t").build(), results::add);
        assertEquals(List.of(new ShareResult.Failed(-3, "TapTap is not installed"),
                new ShareResult.Failed(-4, "TapTap version outdated"),
                new ShareResult.Failed(-1, "TapTap app id not set")), results);
    }

    @Test
    public void tikTokImageShareAnswersThroughTheResultActivity() throws Exception {
        installApp("com.zhiliaoapp.musically", true);
        TikTokShareParam param = TikTokShareParam.newBuilder().setImageUrl(imageFile().getPath()).build();
        ShareManager.getInstance().share(activity, param, results::add);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zhiliaoapp.musically", sent.getPackage());
        // The client key is taken from the SDK's config.
        assertEquals("awssrpgtw0000000", sent.getStringExtra(ShareApi.EXTRA_CLIENT_KEY));
        assertEquals("IMAGE", sent.getStringExtra(ShareApi.EXTRA_MEDIA_TYPE));
        assertTrue(sent.getStringArrayListExtra(ShareApi.EXTRA_MEDIA_PATHS).get(0).startsWith("content://"));
        // TikTok answers by starting the activity named here, which is why the next steps create
        // TikTokShareActivity.
        assertEquals(TikTokShareActivity.class.getName(), sent.getStringExtra(ShareApi.EXTRA_CALLER_ACTIVITY));

        // TikTok answers by starting the result activity named in the request.
        Robolectric.buildActivity(TikTokShareActivity.class,
                new Intent().putExtra(ShareApi.EXTRA_ERROR_CODE, 0)).create();
        assertEquals(List.of(new ShareResult.Success(true)), results);

        ShareManager.getInstance().share(activity, param, results::add);
        // TikTok's error -3 maps to a Failed with code -4, whose message carries "code: -3, msg:
        // denied".
        Robolectric.buildActivity(TikTokShareActivity.class, new Intent()
                .putExtra(ShareApi.EXTRA_ERROR_CODE, -3).putExtra(ShareApi.EXTRA_ERROR_MSG, "denied")).create();
        ShareResult failed = results.get(1);
        assertEquals(-4, ((ShareResult.Failed) failed).getCode());
        assertTrue(failed.toString(), ((ShareResult.Failed) failed).getMessage().contains("code: -3, msg: denied"));
    }

    @Test
    public void tikTokVideoShareStayingInTikTokIsSuccess() throws Exception {
        installApp("com.ss.android.ugc.trill", true);
        ShareManager.getInstance().share(activity,
                TikTokShareParam.newBuilder().setVideoUrl(imageFile().getPath()).build(), results::add);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("VIDEO", sent.getStringExtra(ShareApi.EXTRA_MEDIA_TYPE));
        // The broadcast TikTok sends when the user stays in it counts as Success(true); idling
        // delivers it to the receiver.
        activity.sendBroadcast(new Intent("com.aweme.opensdk.action.stay.in.dy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(new ShareResult.Success(true)), results);
    }

    @Test
    public void tikTokComingBackWithoutAResultCancels() throws Exception {
        installApp("com.zhiliaoapp.musically", true);
        ShareManager.getInstance().share(activity,
                TikTokShareParam.newBuilder().setImageUrl(imageFile().getPath()).build(), results::add);
        // Stopping the host, idling 300 ms, then bringing it back acts as leaving for TikTok and
        // returning with no answer, which yields Cancel.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        controller.restart().resume();
        assertEquals(List.of(ShareResult.Cancel.INSTANCE), results);
    }

    @Test
    public void tikTokWithoutClientKeyOrAppFails() throws Exception {
        TikTokShareParam param = TikTokShareParam.newBuilder().setImageUrl(imageFile().getPath()).build();
        // First no TikTok app is installed, giving -4. Then the config's TikTok section is
        // cleared, so the client key check fails with -1.
        ShareManager.getInstance().share(activity, param, results::add);
        XDConfigManager.getInstance().getXdConfig().tikTokConfig = null;
        ShareManager.getInstance().share(activity, param, results::add);
        assertEquals(List.of(new ShareResult.Failed(-4, "TikTok is not installed or share request is invalid."),
                new ShareResult.Failed(-1, "TikTok client_key not found, check XDConfig.json file")), results);
    }
}
