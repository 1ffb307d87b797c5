/*
 * Static helpers that check and request one permission at a time against
 * UnityPlayer.currentActivity, and forward each result to a single registered listener. A result
 * that arrives before initListener has run is dropped.
 */
package com.talrivel;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

/**
 * Runtime permissions for the engine's current activity. Results come back through the
 * activity's onRequestPermissionsResult, which hands each one to the listener.
 */
public class PermissionUtil {
    /**
     * Only one listener is kept; each initListener call replaces the previous one, and passing
     * null stops forwarding.
     */
    private static PermissionUtilListener listener;

    public static void initListener(PermissionUtilListener permissionUtilListener) {
        listener = permissionUtilListener;
    }

    public static boolean hasPermission(String permission) {
        // With no current activity the check reports false, and RequestPermissions below does
        // nothing.
        Activity activity = UnityPlayer.currentActivity;
        return activity != null
                && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermissions(String permission, int requestCode) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean showRequestPermission) {
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permission, grantResult, showRequestPermission);
        }
    }
}
