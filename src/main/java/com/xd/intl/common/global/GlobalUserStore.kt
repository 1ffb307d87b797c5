package com.xd.intl.common.global

import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.bean.XDGUser
import com.xd.intl.common.model.AccountPreferenceImpl
import com.xd.intl.common.model.IAccountPreference

/**
 * The signed-in user and token of this app, kept in the account preferences.
 */
object GlobalUserStore {
    private val preference: IAccountPreference by lazy { AccountPreferenceImpl() }

    fun getCurrentAccessToken(): XDAccessToken? = preference.currentAccessToken

    fun saveAccessToken(accessToken: XDAccessToken?) = preference.saveAccessToken(accessToken)

    fun getCurrentXDUser(): XDGUser? = preference.currentXDUser

    fun saveXDUser(user: XDGUser) = preference.saveXDUser(user)

    /** Forgets the user and the token (logout). */
    fun clear() = preference.clearToken()

}
