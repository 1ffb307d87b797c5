/*
 * Maps a login entry type to a newly built AuthTask, so each call returns its own task instance
 * and callers need not know the implementation classes.
 */
package com.xd.intl.account.v2.domain

import com.xd.intl.account.utils.TapOneKeySignInHelper
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.auth.AppleAuthImpl
import com.xd.intl.account.v2.domain.auth.SteamAuthImpl
import com.xd.intl.account.v2.domain.auth.TapTapAuthImpl
import com.xd.intl.account.v2.domain.auth.TapTapPreApproveImpl
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.utils.XDConfigManager

object LoginTaskFactory {
    fun createAuthTask(loginEntryType: LoginEntryType): AuthTask {
        return when (loginEntryType) {
            LoginEntryType.TAP_TAP -> {
                // Either the enableTapPostAuth config flag or a single-basic-info permission
                // selects TapTapAuthImpl; only when both are false does the pre-approve task run.
                if (XDConfigManager.getInstance().xdConfig.enableTapPostAuth || TapOneKeySignInHelper.isSingleBasicInfoPermission()) {
                    TapTapAuthImpl()
                } else {
                    TapTapPreApproveImpl()
                }
            }
            LoginEntryType.STEAM -> {
                SteamAuthImpl()
            }
            LoginEntryType.APPLE -> {
                AppleAuthImpl()
            }
            else -> {
                // Any entry type other than TAP_TAP, STEAM and APPLE is rejected here.
                throw IllegalArgumentException("unsupported login entry type: $loginEntryType")
            }
        }
    }
}
