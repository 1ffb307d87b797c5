// Stand-in for the TikTok open SDK's share kit (com.tiktok.open.sdk:tiktok-open-sdk-share), not
// served. A small working replacement: share() builds the send intent for the installed TikTok app
// and starts it, or answers false when TikTok is not installed or the request is invalid;
// getShareResponseFromIntent reads the answer TikTok starts the caller's result screen with.
package com.tiktok.open.sdk.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

class ShareApi(private val activity: Activity) {

    companion object {
        /** The TikTok apps, global first. */
        val TIKTOK_PACKAGES = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

        const val EXTRA_CLIENT_KEY = "_tiktok_open_sdk_client_key"
        const val EXTRA_MEDIA_TYPE = "_tiktok_open_sdk_media_type"
        const val EXTRA_MEDIA_PATHS = "_tiktok_open_sdk_media_paths"
        const val EXTRA_FORMAT = "_tiktok_open_sdk_share_format"
        const val EXTRA_CALLER_PACKAGE = "_tiktok_open_sdk_caller_package"
        const val EXTRA_CALLER_ACTIVITY = "_tiktok_open_sdk_caller_activity"
        const val EXTRA_ERROR_CODE = "_tiktok_open_sdk_error_code"
        const val EXTRA_ERROR_MSG = "_tiktok_open_sdk_error_msg"
        const val EXTRA_SUB_ERROR_CODE = "_tiktok_open_sdk_sub_error_code"
        const val EXTRA_SHARE_STATE = "_tiktok_open_sdk_share_state"
        const val EXTRA_EXTRAS = "_tiktok_open_sdk_extras"

        /**
         * Null when the intent carries no share answer.
         */
        @JvmStatic
        fun getShareResponseFromIntent(intent: Intent): ShareResponse? {
            if (!intent.hasExtra(EXTRA_ERROR_CODE)) {
                return null
            }
            return ShareResponse(
                intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getStringExtra(EXTRA_ERROR_MSG),
                intent.getBundleExtra(EXTRA_EXTRAS),
                intent.getIntExtra(EXTRA_SUB_ERROR_CODE, 0),
                intent.getIntExtra(EXTRA_SHARE_STATE, 0)
            )
        }
    }

    fun share(request: ShareRequest): Boolean {
        if (request.clientKey.isEmpty() || request.mediaContent.mediaPaths.isEmpty()) {
            return false
        }
        val pm = activity.packageManager
        val tiktok = TIKTOK_PACKAGES.firstOrNull {
            try {
                pm.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        } ?: return false
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage(tiktok)
            .setType(if (request.mediaContent.mediaType == MediaType.VIDEO) "video/*" else "image/*")
            .putExtra(EXTRA_CLIENT_KEY, request.clientKey)
            .putExtra(EXTRA_MEDIA_TYPE, request.mediaContent.mediaType.name)
            .putStringArrayListExtra(EXTRA_MEDIA_PATHS, request.mediaContent.mediaPaths)
            .putExtra(EXTRA_FORMAT, request.shareFormat.name)
            .putExtra(EXTRA_CALLER_PACKAGE, request.packageName)
            .putExtra(EXTRA_CALLER_ACTIVITY, request.resultActivityFullPath)
        if (intent.resolveActivity(pm) == null) {
            return false
        }
        activity.startActivity(intent)
        return true
    }
}
