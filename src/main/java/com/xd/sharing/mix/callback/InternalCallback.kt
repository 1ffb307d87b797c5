package com.xd.sharing.mix.callback

import com.xd.sharing.mix.base.ShareResult

fun interface InternalCallback {
    fun onShareResult(result: ShareResult)
}
