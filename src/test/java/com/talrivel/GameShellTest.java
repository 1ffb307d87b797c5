/*
 * Drives GameActivity and its AccountCenter under Robolectric and checks what reaches the engine,
 * the OS services and their shadows. Before each test the static UnityPlayer.messages list is
 * cleared and a fresh activity is set up, so the startup messages come first. Each message array
 * holds the method name at index 1 and the argument at index 2, which sentMethods and lastArgument
 * read. Calls that post work to the main thread are followed by idle() before anything is checked.
 * Tests that register javaCalls through setJavaProxy see the calls routed to the proxy there.
 */
package com.talrivel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.talrivel.accountkit.AccountCenter;
import com.talrivel.accountkit.AccountCenterBase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * Filled only once a test registers it through setJavaProxy.
     */
    private final List<String> javaCalls = new ArrayList<>();
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private AccountCenter center;

    @Before
    public void startGame() {
        // The list is static and outlives each test, so it is cleared before the activity sends
        // its startup messages.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // The activity's own center; the first test checks it is also the process-wide instance.
        center = activity.accountCenter;
    }

    private List<String> sentMethods() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) methods.add(message[1]);
        return methods;
    }

    private String lastArgument() {
        // Throws if no message was sent, so call it only after a test has seen one.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
    }

    private void idle() {
        // Runs every task queued on the main looper, so work posted by the center has finished
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A bare PackageInfo is enough for the shadow package manager to report the package as
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void appStartRelaysLifecycleToTheEngine() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MainApplication);
        assertSame(center, AccountCenterBase.getInstance());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_ID));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Startup must send exactly these two messages, in this order.
        assertEquals(List.of("AppEnterForeground", "AppDidBecomeActive"), sentMethods());

        center.setJavaProxy(javaCalls::add);
        controller.pause().stop();
        // After the proxy is set, pause and stop go to it rather than into messages, so the list
        // keeps its two startup entries.
        assertEquals(List.of("AppWillResignActive", "AppEnterBackground"), javaCalls);
        application.onLowMemory();
        // Index 2 is the first message after the two from startup.
        assertEquals("ReceiveMemoryWarning", sentMethods().get(2));
    }

    @Test
    public void permissionChainAsksStorageThenNotificationsWhateverTheAnswer() {
        // The storage request uses request code 10086.
        activity.CheckPermission_Write();
        assertEquals(10086, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Even a denied storage answer continues the chain to the notification request with code
        // 10087.
        activity.onRequestPermissionsResult(10086, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(10087, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // Kept so that assertSame can prove no later request was made.
        Object notificationRequest = shadowOf(activity).getLastRequestedPermission();
        center.checkPermission("");
        activity.CheckPermission_Write();
        idle();
        // With both permissions granted, neither entry point asks again, so the last request is
        // still the same object.
        assertSame(notificationRequest, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void localNotificationIsScheduledShownOnceAndCancelled() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // A delay of 0 with notification id 7 must schedule an alarm at once.
        center.setLocalNotification(NotificationHelper.TYPE_DEFAULT, "Energy", "full", 0, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);

        // The alarm's saved intent is delivered to the receiver directly, as if it had fired.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new NotificationReceiver().onReceive(activity, fired);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("full", shadowOf(shadowOf(notifications).getNotification(7)).getContentText());
        new NotificationReceiver().onReceive(activity, fired);
        // Delivering the same intent again leaves one notification, not two.
        assertEquals(1, shadowOf(notifications).size());

        // Coming back to the foreground clears the notifications already shown.
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());

        center.setLocalNotification(NotificationHelper.TYPE_DEFAULT, "Later", "soon", 3600, 8);
        NotificationHelper.cancelScheduledNotification(activity, 8);
        // Cancelling id 8 must also remove its stored pending entry.
        assertNull(NotificationHelper.getNoShowNid(activity, 8));
    }

    @Test
    public void backgroundNotificationIsDroppedWhileInForeground() {
        // A background-type entry with id 3 and delay 0 is stored while the activity is in the
        // foreground.
        NotificationHelper.setNoShowNid(activity, NotificationHelper.TYPE_BACKGROUND, "t", "m", 3, 0);
        NotificationHelper.getAndShowNotifications(activity);
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        // The dropped entry is removed, not kept for later.
        assertNull(NotificationHelper.getNoShowNid(activity, 3));
    }

    @Test
    public void changeAppIconEnablesOnlyTheChosenAlias() {
        center.changeAppIcon("AlternateIcon2");
        idle();
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, "com.talrivel.AlternateIcon2")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, "com.talrivel.GameActivity")));
        // The large notification icon follows the enabled alias.
        assertEquals(com.unity3d.player.R.drawable.notification_icon_large128_alternateicon2, NotificationHelper.getActiveComponentName(activity));
    }

    @Test
    public void openUrlGoesOutsideOrToTheFullScreenWebView() {
        // Mode 1 must leave the app with a VIEW intent for the URL.
        center.openUrlInWeb("https://example.org/news", 1);
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());

        center.openUrlInWeb("https://example.org/notice", 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content holds one root whose child 0 is the WebView and child 1 the view
        // that closes it.
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) layout.getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        assertEquals("https://example.org/notice", shadowOf(webView).getLastLoadedUrl());
        // Clicking that second child must dismiss the dialog.
        root.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void jumpToUpdateOpensTapTapOrTheUrl() {
        // With an empty id, the URL itself is opened.
        center.jumpToUpdate(1, "", "https://example.org/update");
        idle();
        assertEquals(Uri.parse("https://example.org/update"), shadowOf(activity).getNextStartedActivity().getData());

        // With an id but the target package not installed and no URL, nothing is started.
        center.jumpToUpdate(1, "4711", "");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        install("com.taptap");
        center.jumpToUpdate(1, "4711", "https://example.org/update");
        idle();
        // Once the package is installed, an id sends the intent to it with the id as the app_id
        // query parameter.
        Intent tap = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taptap", tap.getPackage());
        assertEquals("4711", tap.getData().getQueryParameter("app_id"));
    }

    @Test
    public void installCheckCountsFacebookApps() throws Exception {
        install("com.facebook.katana");
        install("com.facebook.orca");
        center.checkIsInstallApp(101);
        // Two calls are made but the exact list below allows only one result message.
        center.checkIsInstallApp(102);
        idle();
        assertEquals(List.of("AppEnterForeground", "AppDidBecomeActive", "CheckIsInstallAppRes"), sentMethods());
        JSONObject result = new JSONObject(lastArgument());
        assertEquals(101, result.getInt("apptype"));
        // The result carries the first call's type and a count of 2 for the two installed
        // packages.
        assertEquals(2, result.getInt("res"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotShareSavesToTheGallery() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        center.screenShotToShare(image.getPath(), 999, "app");
        idle();
        assertEquals("ShareSaveSuccess", sentMethods().get(sentMethods().size() - 1));
        // A path with no file behind it must end in ShareSaveFailed.
        center.screenShotToShare(new File(activity.getCacheDir(), "none.png").getPath(), 999, "app");
        idle();
        assertEquals("ShareSaveFailed", sentMethods().get(sentMethods().size() - 1));
        // The same existing image with code 101 instead of 999 must end in ShareFailed.
        center.screenShotToShare(image.getPath(), 101, "app");
        idle();
        assertEquals("ShareFailed", sentMethods().get(sentMethods().size() - 1));
    }

    @Test
    public void pasteboardTakesTheText() {
        center.JoinPasteboard("invite-42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceAndAppQueriesAnswer() throws Exception {
        assertEquals("1.18.1", center.getAppVersion());
        assertEquals("18831", center.getBuildCode());
        assertEquals("android", center.getAppChannel());
        assertEquals("android_autobuild", center.getBuildConfig());
        // The asset's text comes back whole, trailing newline included; a missing asset gives an
        // empty string.
        assertEquals("android_autobuild\n", center.getAssetsTxtFile("buildconfig"));
        assertEquals("", center.getAssetsTxtFile("missing.txt"));
        assertEquals("com.xd.ssrpgtw", center.getPackageName());
        assertFalse(center.getDevice().isEmpty());
        assertEquals(101, center.getDeviceNetworkStatus(""));
        assertFalse(center.getSdCardPath().isEmpty());
        assertTrue(center.getMemoryUsage("") >= 0);
        // the host gives no per-process memory info: getSysInfo answers its error value
        assertEquals("", center.getSysInfo(""));
        int simulator = center.IsSimulator("");
        // The answer depends on the host running the test, so either expected value is accepted.
        assertTrue(simulator == 0 || simulator == 1000);
        assertTrue(new JSONObject(center.getSimulatorJson()).has("checkPipes"));
        // Only checks that echo runs without throwing.
        center.echo("hello");
    }

    @Test
    public void quitRoleFinishesTheActivity() {
        center.onKeyback("");
        idle();
        // A first argument of "1" must leave the activity running; "4" below must finish it.
        center.submitLoginGameRole("1", "u", "role", "r1", "5", "0", "0");
        assertFalse(activity.isFinishing());
        center.submitLoginGameRole("4", "u", "role", "r1", "5", "0", "0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenIsReappliedAfterFocusChange() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that the focus change puts them back.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        // The test waits over two seconds of real time and then drains the main looper before
        // expecting HIDE_NAVIGATION set again.
        Thread.sleep(2300);
        idle();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
