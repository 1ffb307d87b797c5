package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

/**
 * A result or an error: one of the two is set.
 */
public interface Callback<T> {
    void onCallback(T t, XDGError xdgError);
}
