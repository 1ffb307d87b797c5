package com.xd.share.model;

import android.app.Activity;

import com.xd.share.callback.XDGShareCallback;

/**
 * One share request: the platform and what to share. share(Activity, XDGShareCallback) is where a
 * caller starts it.
 */
public class ShareTask {

    public static final int PLATFORM_FACEBOOK = 1;
    public static final int PLATFORM_LINE = 2;
    public static final int PLATFORM_TWITTER = 3;

    private final int platform;
    private final ShareHolder holder;

    public ShareTask(int platform, ShareHolder holder) {
        this.platform = platform;
        this.holder = holder;
    }

    public int platform() {
        return platform;
    }

    public ShareHolder holder() {
        return holder;
    }

    /**
     * Hosts the platform's task in a ShareFragment on the activity; the result reaches the callback.
     */
    public void share(Activity activity, XDGShareCallback callback) {
        ShareFragment.share(activity, this, callback);
    }
}
