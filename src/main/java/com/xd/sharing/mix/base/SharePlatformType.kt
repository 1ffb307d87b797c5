package com.xd.sharing.mix.base

/**
 * The platforms ShareManager has a share implementation for.
 */
enum class SharePlatformType {
    TapTap,
    TikTok
}
