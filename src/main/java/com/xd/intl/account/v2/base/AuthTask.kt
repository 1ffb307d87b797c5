package com.xd.intl.account.v2.base

import android.app.Fragment
import android.content.Intent
import com.xd.intl.account.v2.domain.model.UnionToken
import io.reactivex.Single

/**
 * One third-party sign-in (TapTap, Steam, Apple): authorize() runs the platform's flow from the
 * hosting fragment and emits the credential the server's union login takes; results that come
 * back as activity results are passed on through handleActivityResult.
 */
interface AuthTask {
    fun authorize(fragment: Fragment): Single<UnionToken>

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
