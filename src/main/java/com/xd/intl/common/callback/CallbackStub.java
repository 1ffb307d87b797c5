package com.xd.intl.common.callback;

/**
 * A Callback that also hears when the request starts.
 */
public abstract class CallbackStub<T> implements Callback<T> {
    public void onStart() {
    }
}
