package com.xd.intl.common.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with a confirm button and an optional cancel button: exactly one of the callback's
 * methods runs when it closes (backing out counts as cancel).
 */
public abstract class AbstractAlertDialog extends DialogFragment {
    public interface AlertClickCallback {
        void onCancel();

        void onSure();
    }

    protected AlertClickCallback callback;
    private boolean answered;

    public void setAlertClickCallback(AlertClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected void answerSure() {
        if (answered) return;
        answered = true;
        dismissAllowingStateLoss();
        if (callback != null) callback.onSure();
    }

    protected void answerCancel() {
        if (answered) return;
        answered = true;
        dismissAllowingStateLoss();
        if (callback != null) callback.onCancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answerCancel();
    }
}
