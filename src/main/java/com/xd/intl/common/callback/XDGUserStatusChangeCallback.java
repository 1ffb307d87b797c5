/*
 * Receives a change in user status as a code and a message.
 */
package com.xd.intl.common.callback;

public interface XDGUserStatusChangeCallback {
    void userStatusChange(int code, String message);
}
