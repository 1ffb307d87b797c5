package com.xd.intl.account.v2.ui

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.account.v2.domain.model.toLoginException
import com.xd.intl.common.base.XDGError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * A fragment without a view that runs one AuthTask from the activity it is added to, passes the
 * activity's results to the task, answers the callback once, and then removes itself.
 */
class AuthFragment : Fragment() {
    /**
     * A failure is given both ways: as the SDK error (login reports it as is) and as the cause
     * (bind tells a cancel apart); a caller overrides the one it needs.
     */
    interface AuthCallback {
        fun onAuthSuccess(unionToken: UnionToken)

        fun onAuthFailed(xdgError: XDGError) {}

        fun onAuthFailed(throwable: Throwable) {}
    }

    companion object {
        @JvmStatic
        fun newInstance(authTask: AuthTask, callback: AuthCallback): AuthFragment = AuthFragment().apply {
            this.authTask = authTask
            this.callback = callback
        }
    }

    private var authTask: AuthTask? = null
    private var callback: AuthCallback? = null
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val task = authTask
        if (task == null) {
            // Recreated by the system without its task: nothing to run.
            removeSelf()
            return
        }
        disposable = task.authorize(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ token ->
                removeSelf()
                callback?.onAuthSuccess(token)
            }, { error ->
                removeSelf()
                val loginException = error.toLoginException()
                callback?.onAuthFailed(XDGError(loginException.code, loginException.message, loginException.message))
                callback?.onAuthFailed(loginException)
            })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        authTask?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private fun removeSelf() {
        if (isAdded && !isRemoving) {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
