/*
 * Finds the first installed TapTap app and opens a game page in it through a deep link. Each
 * failure, whether no app is installed or the activity can't start, comes back as false rather
 * than an exception.
 */
package com.tds.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens a game's page in the TapTap store app.
 */
public class TapGameUtil {
    /**
     * These are checked in order, so when both are installed the first one wins.
     */
    private static final String[] TAPTAP_PACKAGES = {"com.taptap", "com.taptap.global"};

    private static String installedTapTap(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : TAPTAP_PACKAGES) {
            try {
                // This throws NameNotFoundException when the package is absent, which moves the
                // loop on to the next name.
                packageManager.getPackageInfo(packageName, 0);
                return packageName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    public static boolean isTapTapInstalled(Context context) {
        return installedTapTap(context) != null;
    }

    /** Opens the game's page when a TapTap app is installed and returns whether it did. */
    public static boolean updateGameInTapTap(Context context, String appId) {
        String packageName = installedTapTap(context);
        if (packageName == null) {
            return false;
        }
        // The app id is encoded so that characters such as & or spaces can't break the query
        // string.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("taptap://taptap.com/app?app_id=" + Uri.encode(appId)));
        // Setting the package limits the link to the app that was found, so the system won't offer
        // another handler.
        intent.setPackage(packageName);
        // The context may not be an activity, and starting an activity from one needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
