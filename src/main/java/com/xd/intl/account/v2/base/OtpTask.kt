package com.xd.intl.account.v2.base

import android.app.Activity
import io.reactivex.Single

/**
 * A sign-in, bind or unbind done with a one-time code (email or phone): process() runs it from the
 * activity and emits what the server answered.
 */
interface OtpTask<T> {
    fun process(activity: Activity): Single<T>
}
