package com.xd.intl.common.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with a right (sure) button and an optional left (cancel) button: one answer reaches the
 * callback when it closes, as onLeftClick, onRightClick or onCloseClick (backing out). A caller
 * overrides either those or onCancel/onSure, which they fall back to (left and close: onCancel).
 */
public abstract class AbstractAlertDialog extends DialogFragment {
    public interface AlertClickCallback {
        default void onCancel() {
        }

        default void onSure() {
        }

        /** The left (first) button: the cancel button of a notice. */
        default void onLeftClick() {
            onCancel();
        }

        /** The right (second) button: the sure button of a notice. */
        default void onRightClick() {
            onSure();
        }

        /** Backed out without a button. */
        default void onCloseClick() {
            onCancel();
        }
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
        if (callback != null) callback.onRightClick();
    }

    protected void answerCancel() {
        if (answered) return;
        answered = true;
        dismissAllowingStateLoss();
        if (callback != null) callback.onLeftClick();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (answered) return;
        answered = true;
        if (callback != null) callback.onCloseClick();
    }
}
