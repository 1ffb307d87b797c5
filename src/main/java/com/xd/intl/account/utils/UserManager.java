package com.xd.intl.account.utils;

import android.app.Activity;

import com.tapsdk.bootstrap.account.TDSUser;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.TapSDKHelper;
import com.xd.intl.common.utils.XDLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The login state of this session and the listeners of user status changes (login, logout, bind).
 */
public class UserManager {
    public static final int USER_STATUS_LOGIN = 0x1000;
    public static final int USER_STATUS_BIND = 0x1001;
    public static final int USER_STATUS_LOGOUT = 0x9001;

    private static final UserManager INSTANCE = new UserManager();

    private volatile boolean userLogin;
    private final List<XDGUserStatusChangeCallback> statusCallbacks = new ArrayList<>();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public boolean isUserLogin() {
        return userLogin;
    }

    public void setUserLogin(boolean userLogin) {
        this.userLogin = userLogin;
    }

    public synchronized void addUserStatusChangeCallback(XDGUserStatusChangeCallback callback) {
        if (callback != null && !statusCallbacks.contains(callback)) {
            statusCallbacks.add(callback);
        }
    }

    public void notifyUserStatusChange(int code, String message) {
        List<XDGUserStatusChangeCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(statusCallbacks);
        }
        for (XDGUserStatusChangeCallback callback : callbacks) {
            callback.userStatusChange(code, message);
        }
    }

    /**
     * Signs the user out: forgets the stored user and token, signs out of the TapTap platform
     * account, and tells the listeners (with the reason) when a user was signed in.
     */
    public void logout(Activity activity, String reason) {
        boolean hadUser = userLogin || GlobalUserStore.INSTANCE.getCurrentXDUser() != null;
        GlobalUserStore.INSTANCE.clear();
        if (TapSDKHelper.hasTDSUserClz()) {
            TDSUser.logOut();
        }
        userLogin = false;
        XDLogger.i("logout: " + reason);
        if (hadUser) {
            notifyUserStatusChange(USER_STATUS_LOGOUT, reason);
        }
    }
}
