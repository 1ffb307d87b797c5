package com.xd.intl.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.ToastUtils;

/**
 * The SDK's loading indicator (one at a time, over an activity) and short messages. Callable from
 * any thread; the work runs on the main thread.
 */
public class TDSToastManager {
    private static final TDSToastManager INSTANCE = new TDSToastManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog loading;

    private TDSToastManager() {
    }

    public static TDSToastManager instance() {
        return INSTANCE;
    }

    /**
     * Shows a modal spinner over the activity, replacing one already shown. Nothing for a finished
     * or missing activity.
     */
    public void showLoading(final Activity activity) {
        runOnMain(() -> {
            dismissNow();
            if (ActivityUtils.isActivityNotAlive(activity)) return;
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();
            loading = dialog;
        });
    }

    public void dismiss() {
        runOnMain(this::dismissNow);
    }

    public void showShortMessage(Context context, String message) {
        ToastUtils.showShort(context, message);
    }

    private void dismissNow() {
        Dialog dialog = loading;
        loading = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // its window is already gone with the activity
            }
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
