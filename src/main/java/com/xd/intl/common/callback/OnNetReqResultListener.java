package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

public interface OnNetReqResultListener<T> {
    void onSuccess(T t);

    /**
     * @param errCode the HTTP status, or a local code when no response came
     */
    void onFailure(int errCode, XDGError error);
}
