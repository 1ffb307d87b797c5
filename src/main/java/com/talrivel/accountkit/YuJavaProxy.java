package com.talrivel.accountkit;

/**
 * Callback that the engine hands in through AccountCenter.setJavaProxy; each call carries the
 * name of the event that happened on the Android side.
 */
public interface YuJavaProxy {
    void OnJavaCall(String method);
}
