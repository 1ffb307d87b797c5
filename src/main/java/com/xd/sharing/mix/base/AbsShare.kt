package com.xd.sharing.mix.base

import android.app.Activity
import android.content.Intent

import com.xd.sharing.mix.callback.InternalCallback

/**
 * One platform's share: checkValid reports a bad request through the callback and returns false;
 * only then does doShare run.
 */
abstract class AbsShare {

    fun share(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        if (checkValid(activity, shareParam, callback)) {
            doShare(activity, shareParam, callback)
        }
    }

    abstract fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean

    abstract fun doShare(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    )

    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
