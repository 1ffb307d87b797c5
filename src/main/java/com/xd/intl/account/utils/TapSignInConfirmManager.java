package com.xd.intl.account.utils;

import com.xd.intl.account.ui.TapTapSignInConfirmDialogFragment;

/**
 * Hands the listener of a TapTap sign-in confirmation to TapTapSignInConfirmActivity, which asks
 * the user; the listener is taken once.
 */
public class TapSignInConfirmManager {
    private static final TapSignInConfirmManager INSTANCE = new TapSignInConfirmManager();
    private TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener listener;

    public static TapSignInConfirmManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerSignInConfirmListener(TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener listener) {
        this.listener = listener;
    }

    public synchronized TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener takeSignInConfirmListener() {
        TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener l = listener;
        listener = null;
        return l;
    }
}
