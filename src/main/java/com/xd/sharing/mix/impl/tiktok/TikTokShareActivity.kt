package com.xd.sharing.mix.impl.tiktok

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tiktok.open.sdk.share.ShareApi
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDLogger
import com.xd.sharing.mix.impl.ShareManager

/**
 * The screen TikTok returns its share result to (named in TikTokShareImpl's ShareRequest). It
 * passes the result on through ShareManager.SHARE_BROADCAST and closes: 0 success, -1 cancel,
 * -2 failure with errorCode, errorMsg and extras.
 */
class TikTokShareActivity : Activity() {

    companion object {
        /**
         * TikTok's error code for a share the user cancelled.
         */
        private const val ERROR_USER_CANCEL = -2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleResult(intent)
        finish()
    }

    private fun handleResult(intent: Intent?) {
        val response = intent?.let { ShareApi.getShareResponseFromIntent(it) }
        if (response == null) {
            XDLogger.w("TikTokShareActivity opened without a share result")
            return
        }
        val manager = SimpleLocalBroadcastManager.getBroadCastManager(ShareManager.SHARE_BROADCAST)
        when {
            response.isSuccess -> manager.sendBroadcast(0)
            response.errorCode == ERROR_USER_CANCEL -> manager.sendBroadcast(ShareManager.SHARE_CANCEL)
            else -> manager.sendBroadcast(
                -2, mapOf(
                    "errorCode" to response.errorCode,
                    "errorMsg" to response.errorMsg,
                    "extras" to response.extras
                )
            )
        }
    }
}
