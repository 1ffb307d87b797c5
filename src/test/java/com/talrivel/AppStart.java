package com.talrivel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrivel.accountkit.AccountCenterBase;
import com.xd.intl.server.SdkStandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * The app's start (see README): with the SDK pointed at the server stand-in, Robolectric creates MainApplication and GameActivity as a device
 * would, then this does the engine's part. Each line read is `method arg…`; that AccountCenter
 * method is called on the main looper, and its return value is printed, as is every message the
 * app sends back to the engine. `""` stands for an empty argument.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("xdsdk.server.url", SdkStandInServer.start(0).baseUrl());
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        AccountCenterBase center = AccountCenterBase.getInstance();
        center.setJavaProxy(method -> System.out.println("OnJavaCall " + method));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            Method method = null;
            for (Method candidate : AccountCenterBase.class.getMethods()) {
                if (candidate.getName().equals(words[0]) && candidate.getParameterCount() == words.length - 1) method = candidate;
            }
            if (method == null) {
                if (!words[0].isEmpty()) System.out.println("no method " + words[0] + " with " + (words.length - 1) + " arguments");
                continue;
            }
            Object[] arguments = new Object[words.length - 1];
            for (int i = 0; i < arguments.length; i++) {
                String word = words[i + 1].equals("\"\"") ? "" : words[i + 1];
                arguments[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(word) : word;
            }
            Object value = method.invoke(center, arguments);
            shadowOf(Looper.getMainLooper()).idle();
            if (method.getReturnType() != void.class) System.out.println("= " + value);
        }
    }
}
