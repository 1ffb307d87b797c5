package com.talrivel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.view.WindowManager;

import com.talrivel.accountkit.AccountCenterBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    private final List<String> javaCalls = new ArrayList<>();

    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    private List<String> sentMethods() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) methods.add(message[1]);
        return methods;
    }

    @Test
    public void appStartRelaysLifecycleToTheEngine() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertSame(activity.accountCenter, AccountCenterBase.getInstance());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_ID));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(List.of("AppEnterForeground", "AppDidBecomeActive"), sentMethods());

        activity.accountCenter.setJavaProxy(javaCalls::add);
        controller.pause().stop();
        assertEquals(List.of("AppWillResignActive", "AppEnterBackground"), javaCalls);
        RuntimeEnvironment.getApplication().onLowMemory();
        assertEquals("ReceiveMemoryWarning", sentMethods().get(2));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
