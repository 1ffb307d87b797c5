// Stand-in for the TikTok open SDK's share kit (com.tiktok.open.sdk:tiktok-open-sdk-share), not
// served: the share format.
package com.tiktok.open.sdk.share

enum class Format {
    DEFAULT
}
