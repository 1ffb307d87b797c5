/*
 * Abstract contract for the account and platform bridge. One static field holds the active
 * implementation, and every caller reaches the operations through that shared reference. It
 * declares lifecycle relays, account flows, device and app queries, notification, sharing and
 * tracking calls; implementations carry all the behavior. Assigning the field again replaces the
 * instance for every later caller.
 */
package com.talrivel.accountkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

/**
 * The surface the engine calls by method name. GameActivity sets the one instance in
 * accountCenter and relays its lifecycle through getInstance().
 */
public abstract class AccountCenterBase {
    /**
     * Assigned directly, with no setter; getInstance returns whatever was stored last.
     */
    public static AccountCenterBase accountCenter;

    /**
     * Returns null until accountCenter is assigned, so code that runs before that must handle
     * null.
     */
    public static AccountCenterBase getInstance() {
        return accountCenter;
    }

    /**
     * The Handler given here is the only thread hook in this contract; which thread runs each call
     * is left to the implementation.
     */
    public abstract void init(Activity activity, Handler handler);
    public abstract String getDevice();
    public abstract void onCreate();
    public abstract void onDestroy();
    public abstract void onRestart();
    public abstract void onNewIntent(Intent intent);
    public abstract void unityInit(String info);
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onKeyback(String info);
    public abstract String getAppVersion();
    public abstract String getBuildCode();
    public abstract String getAppChannel();
    public abstract String getBuildConfig();
    public abstract String getPackageName();
    public abstract void openWeb();
    public abstract void otherOrder(int type);
    public abstract int getDeviceNetworkStatus(String v);
    public abstract void login(String value);
    /**
     * The MainThread variants sit beside login and logout as separate entry points; only the
     * implementation decides how each one differs.
     */
    public abstract void loginMainThread(String value);
    public abstract void relogin(String account_sid, String uid, String channelName);
    public abstract void switchAccount();
    public abstract void logout(String key);
    public abstract void logoutMainThread();
    public abstract void accountswitch();
    public abstract void changePassword();
    public abstract void accountStatus();
    public abstract void appstoreReview(String arg1);
    public abstract void checkPermission(String arg1);
    public abstract void JoinPasteboard(String text);
    /**
     * The two int timing values are plain ints here; their units and meaning are set by the
     * implementation.
     */
    public abstract void setLocalNotification(int reqCode, String title, String msg, int second, int repeat);
    public abstract void jumpToUpdate(int type, String gameId, String url);
    public abstract void submitLoginGameRole(String arg1, String user_id, String role_name, String role_id, String role_level, String secLevel, String regTime);
    public abstract void setUserInfoToApp(String arg1, String arg2, String arg3, String arg4);
    public abstract String getFontName();
    public abstract void fetchSDKNotification(String arg1);
    public abstract String getSdCardPath();
    public abstract void checkIsInstallApp(int type);
    public abstract void screenShotToShare(String title, int shareType, String tapAppId);
    public abstract void openUrlInWeb(String url, int mode);
    public abstract void quitApplication(String param);
    public abstract void sendgatrack(String arg1, String arg2, String action, int value);
    public abstract void SendTrackEvent(int device, String param);
    public abstract int getMemoryUsage(String device);
    public abstract int IsSimulator(String device);
    public abstract void echo(String str);
    /**
     * Stores the engine's YuJavaProxy, through which the implementation reports events back as
     * named OnJavaCall calls.
     */
    public abstract void setJavaProxy(YuJavaProxy javaProxy);
    public abstract void changeAppIcon(String icontype);
    public abstract String getAssetsTxtFile(String fileName);
    public abstract String getSimulatorJson();
    /**
     * Like getMemoryUsage and IsSimulator, this takes a device string whose format is left to the
     * implementation.
     */
    public abstract String getSysInfo(String device);
}
