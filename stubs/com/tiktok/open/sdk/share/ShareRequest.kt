// Stand-in for the TikTok open SDK's share kit (not served): a share request; TikTok answers to
// resultActivityFullPath in packageName.
package com.tiktok.open.sdk.share

import com.tiktok.open.sdk.share.model.MediaContent

data class ShareRequest(
    val clientKey: String,
    val mediaContent: MediaContent,
    val shareFormat: Format,
    val packageName: String,
    val resultActivityFullPath: String
)
