/*
 * Validates and sends a share to TapTap, reporting the outcome to an InternalCallback. checkValid
 * rejects a TapTapShareParam that has no app id, or that has no image source and also no title or
 * text. doShare builds a TapTapShareBuilder from the param. It maps the integer returned
 * synchronously by share to a ShareResult. The image comes from the param's imageUrl first, else
 * from ShareManager's cached image file path, and no state is kept between calls.
 */
package com.xd.sharing.mix.impl.taptap

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.taptapshare.TapTapShareBuilder
import com.xd.sharing.mix.base.AbsShare
import com.xd.sharing.mix.base.ISharePlatformParam
import com.xd.sharing.mix.base.ShareResult
import com.xd.sharing.mix.callback.InternalCallback
import com.xd.sharing.mix.impl.ShareManager
import com.xd.sharing.mix.util.ShareInternalUtility

internal class TapTapShareImpl : AbsShare() {

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        // Params of any other type skip these checks and pass as valid.
        if (shareParam is TapTapShareParam) {
            if (shareParam.appId.isNullOrEmpty()) {
                sendResult(callback, ShareResult.Failed(-1, "TapTap app id not set"))
                return false
            }
            // Content counts as empty only when both image sources and both text fields are null
            // or empty, so a title with no image still passes.
            if (shareParam.imageUrl.isNullOrEmpty() && ShareManager.getInstance().internalCacheImageDataFilePath.isNullOrEmpty()) {
                if (shareParam.title.isNullOrEmpty() && shareParam.contentText.isNullOrEmpty()) {
                    sendResult(callback, ShareResult.Failed(-1, "TapTap share param is empty"))
                    return false
                }
            }
        }
        return true
    }

    override fun doShare(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ) {
        shareParam as TapTapShareParam
        // At most one footer image is added, and a null uri from getMediaUri leaves the list empty
        // without failing the share.
        val footerImageUris = ArrayList<Uri>(1)
        if (!shareParam.imageUrl.isNullOrEmpty()) {
            val uri = ShareInternalUtility.getMediaUri(activity, shareParam.imageUrl)
            uri?.let { footerImageUris.add(it) }
        } else if (!ShareManager.getInstance().internalCacheImageDataFilePath.isNullOrEmpty()) {
            val uri = ShareInternalUtility.getMediaUri(
                activity,
                ShareManager.getInstance().internalCacheImageDataFilePath
            )
            uri?.let { footerImageUris.add(it) }
        }

        // Null text fields are sent as empty strings rather than left unset.
        val builder = TapTapShareBuilder()
            .addTitle(shareParam.title ?: "")
            .addContents(shareParam.contentText ?: "")
            .addHashtagIds(shareParam.hashtagIds ?: "")
            .addAppId(shareParam.appId ?: "")
            .addGroupLabelId(shareParam.groupLabelId ?: "")
            .addFooterImageUrls(footerImageUris)
        if (!shareParam.failUrl.isNullOrEmpty()) {
            builder.addFailUrl(shareParam.failUrl!!)
        }
        val result = builder.build().share(activity)
        // For example, -1 becomes Failed(-3, ...), while -2 and any other non-zero value both map
        // to code -4 with different messages.
        when (result) {
            0 -> sendResult(callback, ShareResult.Success(false))
            -1 -> sendResult(callback, ShareResult.Failed(-3, "TapTap is not installed"))
            -2 -> sendResult(callback, ShareResult.Failed(-4, "TapTap version outdated"))
            else -> sendResult(callback, ShareResult.Failed(-4, "TapTap share failed"))
        }
    }

    /**
     * Nothing arrives here, because the result is taken from the return value of share.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun sendResult(callback: InternalCallback?, result: ShareResult) {
        callback?.onShareResult(result)
    }
}
