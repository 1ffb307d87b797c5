package com.xd.sharing.mix.base

import android.os.Parcelable

/**
 * Share parameters for one platform; the platform picks the share implementation.
 */
interface ISharePlatformParam : Parcelable {
    val platform: SharePlatformType
}
