/*
 * Static entry points of the account module. Each call forwards unchanged to the single account
 * component object, so any activity lookup, threading and callbacks happen there, not here.
 */
package com.xd.intl.account;

import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.impl.TDSGlobalAccountComponent;
import com.xd.intl.account.utils.UserManager;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;
import com.xd.intl.common.entities.LoginEntryType;

/**
 * The account module's public calls.
 */
public class XDGAccount {

    public static void login(LoginEntriesConfig config, Callback<XDGUser> callback) {
        TDSGlobalAccountComponent.INSTANCE.login(config, callback);
    }

    public static void loginByType(LoginEntryType loginEntryType, Callback<XDGUser> callback) {
        TDSGlobalAccountComponent.INSTANCE.loginByType(loginEntryType, callback);
    }

    public static void addUserStatusChangeCallback(XDGUserStatusChangeCallback callback) {
        TDSGlobalAccountComponent.INSTANCE.addUserStatusChangeCallback(callback);
    }

    public static void getUser(Callback<XDGUser> callback) {
        TDSGlobalAccountComponent.INSTANCE.getUser(callback);
    }

    public static void openUserCenter() {
        TDSGlobalAccountComponent.INSTANCE.openUserCenter();
    }

    public static void logout() {
        TDSGlobalAccountComponent.INSTANCE.logout();
    }

    public static void accountCancellation() {
        TDSGlobalAccountComponent.INSTANCE.accountCancellation();
    }

    public static void bindByType(LoginEntryType loginEntryType, XDGBindResultCallback callback) {
        TDSGlobalAccountComponent.INSTANCE.bindByType(loginEntryType, callback);
    }

    /** Tells the user status listeners of a change (4097 bound, 4098 unbound, with the type's name). */
    public static XDGUserStatusChangeCallback getUserStatusChangeCallback() {
        // The bound method reference reads UserManager.getInstance() once, when this runs. Each
        // call returns a new callback that reports to that instance's notifyUserStatusChange.
        return UserManager.getInstance()::notifyUserStatusChange;
    }
}
