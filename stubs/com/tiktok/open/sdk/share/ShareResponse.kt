// Stand-in for the TikTok open SDK's share kit (not served): TikTok's answer to a share.
package com.tiktok.open.sdk.share

import android.os.Bundle

class ShareResponse(
    val errorCode: Int,
    val errorMsg: String?,
    val extras: Bundle?,
    val subErrorCode: Int,
    val shareState: Int
) {
    val isSuccess: Boolean
        get() = errorCode == 0
}
