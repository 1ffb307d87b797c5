package com.tapsdk.moment;

import android.view.View;
import android.view.Window;

/**
 * Window helpers for the moment screens.
 */
public class ScreenHelper {

    /**
     * Hides the status and navigation bars in sticky immersive mode, keeping the layout flags the
     * window already has; a swipe from the edge shows the bars for a moment.
     */
    public static void fullScreenImmersive(Window window) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);
    }
}
