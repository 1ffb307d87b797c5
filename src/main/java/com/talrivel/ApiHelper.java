/*
 * Wraps platform calls that need newer API levels, building a NotificationChannel or setting a
 * window's display-cutout mode, so callers can guard them with an SDK check.
 */
package com.talrivel;

import android.app.NotificationChannel;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

@RequiresApi(26)
public final class ApiHelper {

    @RequiresApi(26)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(28)
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }


}
