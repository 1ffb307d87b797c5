package com.xd.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.FileUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.XDLogger;
import com.xd.share.callback.XDGShareCallback;
import com.xd.share.model.IShareTask;
import com.xd.share.model.ShareFragment;
import com.xd.share.model.ShareHolder;
import com.xd.share.model.ShareTask;

import java.util.Map;

public class LineShareTaskImpl implements IShareTask {

    /**
     * Result codes compared in the receiver; LINE_SHARE_SUCCESS is also passed as the request code
     * when starting the text share.
     */
    public static final int LINE_SHARE_SUCCESS = 0;
    public static final int LINE_SHARE_FAIL = 1;

    public static final String LINE_SHARE_BROADCAST = "line_share_broadcast";

    private ShareFragment shareFragment;
    private XDGShareCallback xdgShareCallback;

    public LineShareTaskImpl(ShareFragment shareFragment, XDGShareCallback xdgShareCallback) {
        this.shareFragment = shareFragment;
        this.xdgShareCallback = xdgShareCallback;
    }

    @Override
    public void share(final ShareTask task) {

        // With no live activity, share returns at once, registering nothing and calling no
        // callback.
        final Activity activity = shareFragment.getActivity();
        if (!ActivityUtils.isActivityAlive(activity)) {
            return;
        }

        SimpleLocalBroadcastManager.BroadcastReceiver broadcastReceiver = new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> extraParams) {
                if (xdgShareCallback != null) {
                    // Only code 0 counts as success; every other code, including LINE_SHARE_FAIL,
                    // gives a failure with an empty message.
                    if (resultCode == LINE_SHARE_SUCCESS) {
                        xdgShareCallback.shareSuccess();
                    } else {
                        xdgShareCallback.shareFailed("");
                    }
                }
                // The receiver removes itself after its first result, so the channel does not keep
                // it across shares.
                SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).unRegisterReceiver();
            }
        };
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).registerReceiver(broadcastReceiver);

        try {
            ShareHolder shareHolder = task.holder();
            try {
                switch (shareHolder.getShareType()) {

                    case ShareHolder.TYPE_LINK:
                    case ShareHolder.TYPE_LINK_QUOTE:
                        StringBuilder sb = new StringBuilder();
                        String text = shareHolder.getMessage();
                        if (!TextUtils.isEmpty(text)) {
                            sb.append(text);
                        }
                        String url = shareHolder.getLinkUrlString();
                        if (!TextUtils.isEmpty(url)) {
                            if (sb.length() > 0) {
                                sb.append(' ');
                            }
                            sb.append(url);
                        }
                        String LINE_SCHEME = "line://msg/text/";
                        Uri uri = Uri.parse(LINE_SCHEME + sb);
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), LINE_SHARE_SUCCESS);
                        if (xdgShareCallback != null) {
                            xdgShareCallback.shareSuccess();
                        }
                        break;

                    case ShareHolder.TYPE_IMAGE_URI:
                        Uri imageUri = shareHolder.getImageUri();
                        if (imageUri == null) {
                            // Thrown so the inner catch reports it like any other launch failure.
                            throw new IllegalArgumentException("share image uri is null.");
                        }
                        String lineImageUrl = "line://msg/image" + getShareImagePath(activity, imageUri);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lineImageUrl)));
                        if (xdgShareCallback != null) {
                            xdgShareCallback.shareSuccess();
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Unsupported share type: " + shareHolder.getShareType());
                }
            } catch (Exception e) {
                // Catches failures in building or starting the intent, including the two
                // IllegalArgumentExceptions above; the outer catch covers failures before the
                // switch, such as in task.holder().
                e.printStackTrace();
                if (xdgShareCallback != null) {
                    xdgShareCallback.shareFailed("LINE share failed: " + e.getMessage());
                }
            }
        } catch (Exception e1) {
            XDLogger.e(e1.getMessage());
            if (xdgShareCallback != null) {
                xdgShareCallback.shareFailed(e1.getMessage());
            }
        }
    }

    private String getShareImagePath(Activity act, Uri uri) {

        // A null URI is logged and gives null rather than throwing.
        if (uri == null) {
            XDLogger.w("your share uri is null.");
            return null;
        }
        // Prefers the path FileUtils matches for the URI and falls back to the URI's own path
        // component.
        String path = FileUtils.getMatchedPath(act, uri);
        if (path != null) {
            return path;
        }
        return uri.getPath();
    }

    @Override
    public void release() {
        // Removes whatever receiver is on the channel, covering a share whose result was never
        // posted.
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).unRegisterReceiver();
    }

    /**
     * Does nothing: outcomes arrive through the broadcast receiver or through the direct callbacks
     * in share.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
