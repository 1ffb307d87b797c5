package com.xd.intl.account.isc;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.entities.LoginEntryType;

/**
 * The account module for the other modules, by name ("XDAccount"): the web functions auth and bind
 * call it.
 */
@IscService("XDAccount")
public class IscXDAccountService {

    @IscMethod("loginByType")
    public static void loginByType(LoginEntryType loginEntryType, Callback<XDGUser> callback) {
        XDGAccount.loginByType(loginEntryType, callback);
    }

    @IscMethod("bindByType")
    public static void bindByType(LoginEntryType loginEntryType, XDGBindResultCallback callback) {
        XDGAccount.bindByType(loginEntryType, callback);
    }
}
