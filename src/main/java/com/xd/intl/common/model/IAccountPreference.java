package com.xd.intl.common.model;

import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;

/**
 * Where the signed-in user and their token are kept.
 */
public interface IAccountPreference {
    void clearToken();

    void saveAccessToken(XDAccessToken accessToken);

    XDAccessToken getCurrentAccessToken();

    void saveXDUser(XDGUser user);

    XDGUser getCurrentXDUser();
}
