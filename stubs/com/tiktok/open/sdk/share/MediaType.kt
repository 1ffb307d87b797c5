// Stand-in for the TikTok open SDK's share kit (not served): the kind of media shared.
package com.tiktok.open.sdk.share

enum class MediaType {
    IMAGE,
    VIDEO
}
