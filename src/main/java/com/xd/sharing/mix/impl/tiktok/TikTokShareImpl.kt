/*
 * Shares a video or image to TikTok through the TikTok open SDK and reports the outcome to an
 * InternalCallback. checkValid must run before doShare: it stores the callback and a weak activity
 * reference, and checks that a client key and a media source exist. It also registers a listener
 * on the ShareManager.SHARE_BROADCAST local broadcast. doShare sends a ShareRequest, then
 * registers a system receiver for ACTION_STAY_IN_TT and schedules the shouldCancelShareOnResume
 * flag. All results except a missing client key go through sendResult, which clears the flag,
 * unregisters the receiver and drops the stored references.
 */
package com.xd.sharing.mix.impl.tiktok

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.tiktok.open.sdk.share.Format
import com.tiktok.open.sdk.share.MediaType
import com.tiktok.open.sdk.share.ShareApi
import com.tiktok.open.sdk.share.ShareRequest
import com.tiktok.open.sdk.share.model.MediaContent
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.sharing.mix.base.AbsShare
import com.xd.sharing.mix.base.ISharePlatformParam
import com.xd.sharing.mix.base.ShareResult
import com.xd.sharing.mix.callback.InternalCallback
import com.xd.sharing.mix.impl.ShareManager
import com.xd.sharing.mix.util.ShareInternalUtility

import java.lang.ref.WeakReference

internal class TikTokShareImpl : AbsShare() {

    companion object {
        private const val ACTION_STAY_IN_TT = "com.aweme.opensdk.action.stay.in.dy"
    }

    /**
     * Set only after a request is dispatched, and unregistered then nulled by sendResult.
     */
    private var stayInTTBroadcastReceiver: BroadcastReceiver? = null

    private var callback: InternalCallback? = null
    /**
     * Main-thread handler that carries only the delayed flag post.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Held weakly so a pending share does not keep the activity alive. If the activity is already
     * gone, sendResult skips the unregister.
     */
    private var weakRefAty: WeakReference<Activity>? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        // Missing config at any level yields null, which is treated the same as an empty key.
        val clientKey = XDConfigManager.getInstance().xdConfig?.tikTokConfig?.clientKey
        if (clientKey.isNullOrEmpty()) {
            // Reported straight to the callback, because nothing has been stored yet for
            // sendResult to clear.
            callback.onShareResult(
                ShareResult.Failed(
                    -1,
                    "TikTok client_key not found, check XDConfig.json file"
                )
            )
            return false
        }
        // Stored before the media check, so the failure below passes through sendResult, which
        // clears these fields again.
        this.callback = callback
        weakRefAty = WeakReference(activity)
        if (shareParam is TikTokShareParam) {
            // Input counts as empty only when image, cached image and video are all missing.
            // Params of another type skip this check.
            if (shareParam.imageUrl.isNullOrEmpty()
                && ShareManager.getInstance().internalCacheImageDataFilePath.isNullOrEmpty()
            ) {
                if (shareParam.videoUrl.isNullOrEmpty()) {
                    sendResult(callback, ShareResult.Failed(-1, "Tiktok share param is empty"))
                    return false
                }
            }
        }
        // Codes other than 0, ShareManager.SHARE_CANCEL and -2 are ignored, which leaves the share
        // pending.
        SimpleLocalBroadcastManager.getBroadCastManager(ShareManager.SHARE_BROADCAST)
            .registerReceiver { code, msg ->
                when (code) {
                    0 -> sendResult(callback, ShareResult.Success())
                    ShareManager.SHARE_CANCEL -> sendResult(callback, ShareResult.Cancel)
                    -2 -> sendResult(
                        callback, ShareResult.Failed(
                            -4,
                            "TikTok share failed, code: ${msg?.get("errorCode")}, msg: ${msg?.get("errorMsg")}, extras: ${msg?.get("extras")}"
                        )
                    )
                }
            }
        return true
    }

    override fun doShare(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ) {
        shareParam as TikTokShareParam
        val clientKey = XDConfigManager.getInstance().xdConfig?.tikTokConfig?.clientKey ?: ""
        val mediaContent = generateMediaContent(activity, shareParam)
        // The last two arguments name this app's package and TikTokShareActivity as the activity
        // the SDK returns to.
        val request = ShareRequest(
            clientKey,
            mediaContent,
            Format.DEFAULT,
            activity.packageName,
            TikTokShareActivity::class.java.name
        )
        val shareApi = ShareApi(activity)
        val result = shareApi.share(request)
        // A false result means the request was not dispatched, so no receiver is registered and no
        // flag is scheduled.
        if (!result) {
            sendResult(
                callback, ShareResult.Failed(
                    -4,
                    "TikTok is not installed or share request is invalid."
                )
            )
            return
        }

        // The flag is raised 200 ms later rather than at once. If a result arrives first,
        // sendResult removes this post and resets the flag.
        mHandler.postDelayed({
            ShareManager.getInstance().shouldCancelShareOnResume = true
        }, 200L)

        stayInTTBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Receiving this action is reported as success.
                if (intent?.action == ACTION_STAY_IN_TT) {
                    XDLogger.i("TikTokShare stay in TT, share success")
                    sendResult(callback, ShareResult.Success())
                }
            }
        }
        // The export-flag overload exists from API 33, and RECEIVER_EXPORTED lets broadcasts from
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                stayInTTBroadcastReceiver,
                IntentFilter(ACTION_STAY_IN_TT),
                Context.RECEIVER_EXPORTED
            )
        } else {
            activity.registerReceiver(stayInTTBroadcastReceiver, IntentFilter(ACTION_STAY_IN_TT))
        }
    }

    private fun generateMediaContent(
        activity: Activity,
        shareParam: TikTokShareParam
    ): MediaContent {
        // Priority is video, then image URL, then the cached image. With none of these, IMAGE
        // content with an empty list is sent.
        return if (!shareParam.videoUrl.isNullOrEmpty()) {
            // If getMediaUri returns null, the raw path string is used instead. The lambda grants
            // read access on the produced uri.
            val mediaPath = shareParam.videoUrl!!.run {
                ShareInternalUtility.getMediaUri(activity, this) { uri ->
                    // TikTok reads the shared file through this uri
                    activity.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }?.toString() ?: this
            }
            MediaContent(MediaType.VIDEO, arrayListOf(mediaPath))
        } else if (!shareParam.imageUrl.isNullOrEmpty()) {
            val mediaPath = shareParam.imageUrl!!.run {
                ShareInternalUtility.getMediaUri(activity, this) { uri ->
                    activity.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }?.toString() ?: this
            }
            MediaContent(MediaType.IMAGE, arrayListOf(mediaPath))
        } else if (!ShareManager.getInstance().internalCacheImageDataFilePath.isNullOrEmpty()) {
            val mediaPath = ShareInternalUtility.getMediaUri(activity, ShareManager.getInstance().internalCacheImageDataFilePath) { uri ->
                activity.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }?.toString()
            // Unlike the branches above, a null uri here has no raw-path fallback, so the media
            // list is empty.
            if (!mediaPath.isNullOrEmpty()) {
                MediaContent(MediaType.IMAGE, arrayListOf(mediaPath))
            } else {
                MediaContent(MediaType.IMAGE, ArrayList())
            }
        } else {
            MediaContent(MediaType.IMAGE, ArrayList())
        }
    }

    /**
     * Also nulls the receiver and activity, so a repeated call only invokes the given callback
     * again, with nothing left to clean up.
     */
    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        // Passing null removes every pending post on this handler, which here is only the delayed
        // flag post.
        mHandler.removeCallbacksAndMessages(null)
        callback.onShareResult(result)
        ShareManager.getInstance().shouldCancelShareOnResume = false
        stayInTTBroadcastReceiver?.let {
            weakRefAty?.get()?.unregisterReceiver(it)
        }
        stayInTTBroadcastReceiver = null
        weakRefAty = null
        this.callback = null
    }

    /**
     * Empty, because TikTok results arrive through the broadcasts registered above.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
