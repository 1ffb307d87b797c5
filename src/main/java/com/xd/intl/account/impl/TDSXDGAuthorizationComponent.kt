package com.xd.intl.account.impl

import com.taptap.sdk.LoginManager
import com.xd.intl.common.entities.LoginEntryType

/**
 * The third-party authorizations the SDK keeps for the signed-in user.
 */
object TDSXDGAuthorizationComponent {
    /** Drops what is kept of the type's authorization once it is unbound (TapTap: its pre-approval). */
    fun clearToken(loginEntryType: LoginEntryType) {
        if (loginEntryType == LoginEntryType.TAP_TAP) {
            LoginManager.getInstance().isPreApproved = false
        }
    }
}
