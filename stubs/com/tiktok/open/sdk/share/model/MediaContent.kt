// Stand-in for the TikTok open SDK's share kit (not served): the media of a share request.
package com.tiktok.open.sdk.share.model

import com.tiktok.open.sdk.share.MediaType

data class MediaContent(val mediaType: MediaType, val mediaPaths: ArrayList<String>)
