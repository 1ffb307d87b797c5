package com.xd.share.callback;

/**
 * The outcome of one share, as the share tasks report it.
 */
public interface XDGShareCallback {

    void shareSuccess();

    void shareCancel();

    void shareFailed(String message);
}
