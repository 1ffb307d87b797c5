/*
 * Shares to Twitter by starting TwitterShareActivity with the message, link and image URI as
 * string extras, then waiting for a result on the TWITTER_SHARE_BROADCAST channel. The receiver
 * registered in share maps the result code to success, cancel or failure and unregisters itself.
 * If the launch fails, or release is called, the receiver is unregistered instead.
 */
package com.xd.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.share.bridge.TwitterShareActivity;
import com.xd.share.callback.XDGShareCallback;
import com.xd.share.model.IShareTask;
import com.xd.share.model.ShareFragment;
import com.xd.share.model.ShareHolder;
import com.xd.share.model.ShareTask;

import java.util.Map;

public class TwitterShareTaskImpl implements IShareTask {

    public static final String TWITTER_SHARE_BROADCAST = "twitter_share_broadcast";
    /**
     * Result codes read by the receiver; any code other than success or cancel, not just -1, is
     * handled as failure.
     */
    public static final int TWITTER_SHARE_FAIL = -1;
    public static final int TWITTER_SHARE_SUCCESS = 0;
    public static final int TWITTER_SHARE_CANCEL = 1;

    private ShareFragment shareFragment;
    private XDGShareCallback xdgShareCallback;

    public TwitterShareTaskImpl(ShareFragment shareFragment, XDGShareCallback xdgShareCallback) {
        this.shareFragment = shareFragment;
        this.xdgShareCallback = xdgShareCallback;
    }

    @Override
    public void share(final ShareTask task) {

        Activity activity = shareFragment.getActivity();
        // A finishing or missing activity is reported as a failure before any receiver is
        // registered, so nothing needs unregistering.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            if (xdgShareCallback != null) {
                xdgShareCallback.shareFailed("activity is finishing.");
            }
            return;
        }
        SimpleLocalBroadcastManager.BroadcastReceiver broadcastReceiver = new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> extraParams) {
                if (xdgShareCallback != null) {
                    if (resultCode == TWITTER_SHARE_SUCCESS) {
                        xdgShareCallback.shareSuccess();
                    } else if (resultCode == TWITTER_SHARE_CANCEL) {
                        xdgShareCallback.shareCancel();
                    } else {
                        // The reason comes from the "reason" extra; with no extras the fallback is
                        // "Unknown error.", but extras without that key give null.
                        String failedReason = "Unknown error.";
                        if (extraParams != null) {
                            failedReason = (String) extraParams.get("reason");
                        }
                        xdgShareCallback.shareFailed(failedReason);
                    }
                }
                SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST).unRegisterReceiver();
            }
        };
        // Registered before launching, so a result posted at any point after the launch finds a
        // receiver.
        SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST).registerReceiver(broadcastReceiver);

        try {
            ShareHolder shareHolder = task.holder();
            Intent intent = new Intent(activity, TwitterShareActivity.class);
            // Each extra is set only when present; empty strings and a null image URI are left
            // out, so the activity sees them as absent.
            if (!TextUtils.isEmpty(shareHolder.getMessage())) {
                intent.putExtra("message_extra_params", shareHolder.getMessage());
            }
            if (!TextUtils.isEmpty(shareHolder.getLinkUrlString())) {
                intent.putExtra("uri_extra_params", shareHolder.getLinkUrlString());
            }
            if (shareHolder.getImageUri() != null) {
                intent.putExtra("image_uri_extra_params", shareHolder.getImageUri().toString());
            }

            activity.startActivity(intent);

        } catch (Exception e) {
            // On any launch error the callback gets an empty message, and the receiver registered
            // above is removed.
            Log.e("TDSLogger", "[ TDSLogger ]" + e.getMessage());
            if (xdgShareCallback != null) {
                xdgShareCallback.shareFailed("");
            }
            SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST).unRegisterReceiver();
        }
    }

    @Override
    public void release() {
        // Clears the channel's receiver when the task is dropped before a result arrives.
        SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST).unRegisterReceiver();
    }

    /**
     * Empty because the outcome arrives through the broadcast receiver instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
