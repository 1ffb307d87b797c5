/*
 * Turns the alarm's intent extras back into a call to NotificationHelper.showNotification.
 */
package com.talrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that NotificationHelper.scheduleNotification sets and shows its notification.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to defaults: TYPE_DEFAULT for type, 0 for nid and triggerTime,
        // and null for title and message. The extra names must therefore match the ones the
        // scheduler writes.
        NotificationHelper.showNotification(context,
                intent.getIntExtra("type", NotificationHelper.TYPE_DEFAULT),
                intent.getStringExtra("title"),
                intent.getStringExtra("message"),
                intent.getIntExtra("nid", 0),
                intent.getLongExtra("triggerTime", 0));
    }
}
