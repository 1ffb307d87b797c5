/*
 * Reports a bind's outcome: a success flag and an XDGError.
 */
package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

public interface XDGBindResultCallback {
    void onBindResult(boolean isSuccess, XDGError error);
}
