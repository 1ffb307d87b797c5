/*
 * Runs a share request through a platform task inside a window-less fragment on the caller's
 * activity, so the task can start screens and receive their results. share adds the fragment with
 * the request and callback set as fields. onCreate then picks the task by platform and posts its
 * share call, and onActivityResult forwards results to it. The wrapped callback removes the
 * fragment before passing the outcome on, and onDestroy releases the task.
 */
package com.xd.share.model;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.xd.share.callback.XDGShareCallback;
import com.xd.share.impl.FacebookShareTaskImpl;
import com.xd.share.impl.LineShareTaskImpl;
import com.xd.share.impl.TwitterShareTaskImpl;

/**
 * A window-less fragment that hosts one share: it makes the platform's task, runs it, hands it the
 * activity results of the screens it starts, and goes away with the first result.
 */
public class ShareFragment extends Fragment {

    private static final String TAG = "xd_share_fragment";

    /**
     * These are set only by share() and are not saved in a Bundle, so they are null after the
     * system re-creates the fragment.
     */
    private ShareTask shareTask;
    private XDGShareCallback shareCallback;
    private IShareTask task;

    /**
     * The add is committed asynchronously, so onCreate runs later. Allowing state loss lets the
     * share start even after the activity has saved its state.
     */
    static void share(Activity activity, ShareTask shareTask, XDGShareCallback callback) {
        ShareFragment fragment = new ShareFragment();
        fragment.shareTask = shareTask;
        fragment.shareCallback = callback;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shareTask == null) {
            // Re-created by the system without its request: nothing to share.
            remove();
            return;
        }
        // Each outcome removes the fragment first and then forwards, so removal and onDestroy's
        // release happen whichever result comes.
        XDGShareCallback callback = new XDGShareCallback() {
            @Override
            public void shareSuccess() {
                remove();
                if (shareCallback != null) shareCallback.shareSuccess();
            }

            @Override
            public void shareCancel() {
                remove();
                if (shareCallback != null) shareCallback.shareCancel();
            }

            @Override
            public void shareFailed(String message) {
                remove();
                if (shareCallback != null) shareCallback.shareFailed(message);
            }
        };
        switch (shareTask.platform()) {
            case ShareTask.PLATFORM_FACEBOOK:
                task = new FacebookShareTaskImpl(this, callback);
                break;
            case ShareTask.PLATFORM_LINE:
                task = new LineShareTaskImpl(this, callback);
                break;
            case ShareTask.PLATFORM_TWITTER:
                task = new TwitterShareTaskImpl(this, callback);
                break;
            // For an unknown platform, task stays null, so onActivityResult and onDestroy have
            // nothing to do.
            default:
                callback.shareFailed("unsupported share platform:" + shareTask.platform());
                return;
        }
        // Posted, so it runs after what the task's constructor posted (Facebook builds its dialog
        // that way).
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The check is repeated here because onDestroy may have cleared task before this
                // posted runnable runs.
                if (task != null) {
                    task.share(shareTask);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, and the task decides which ones are
        // its own.
        if (task != null) {
            task.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here covers both removal after a result and the activity going away first.
        // Nulling task also stops a pending posted share.
        if (task != null) {
            task.release();
            task = null;
        }
    }

    private void remove() {
        FragmentManager manager = getFragmentManager();
        // Removal is skipped when the manager is gone or destroyed, for example when the activity
        // closed before the result arrived.
        if (manager != null && !manager.isDestroyed()) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
