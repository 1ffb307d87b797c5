/*
 * Stand-in for the Unity engine's player view (the engine is not part of this project). It holds
 * the activity the engine runs in, and records and prints each message sent to the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View {
    public static Activity currentActivity;
    /** Every message sent to the engine, as {gameObject, method, argument}. */
    public static final List<String[]> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, argument});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + argument);
    }
}
