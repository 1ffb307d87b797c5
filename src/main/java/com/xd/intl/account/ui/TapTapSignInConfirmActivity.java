package com.xd.intl.account.ui;

import android.app.Activity;
import android.os.Bundle;

import com.xd.intl.account.utils.TapSignInConfirmManager;

/**
 * A see-through screen that shows the TapTap sign-in confirmation over whatever page is on top
 * (the TapTap web login) and passes the answer to the listener TapSignInConfirmManager holds.
 */
public class TapTapSignInConfirmActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener listener =
                TapSignInConfirmManager.getInstance().takeSignInConfirmListener();
        if (listener == null) {
            finish();
            return;
        }
        TapTapSignInConfirmDialogFragment.newInstance(new TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
                listener.onConfirm();
            }

            @Override
            public void onCancel() {
                finish();
                listener.onCancel();
            }
        }).show(getFragmentManager(), "TapTapSignInConfirmDialogFragment");
    }
}
