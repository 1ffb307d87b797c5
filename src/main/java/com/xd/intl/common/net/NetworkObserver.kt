package com.xd.intl.common.net

import com.xd.intl.common.utils.NetworkUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Observes one request: its data, or its error mapped to a NetworkError. A network-block error
 * (40040) first shows the server's dialog and reaches onRequestFailure when it is confirmed.
 */
abstract class NetworkObserver<T : Any> : SingleObserver<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onSuccess(t: T) {
        onRequestSuccess(t)
    }

    override fun onError(e: Throwable) {
        val networkError = e as? NetworkError ?: NetworkUtils.throwableMap2NetworkError(e)
        NetworkUtils.checkNetworkBlock(networkError) { onRequestFailure(networkError) }
    }

    abstract fun onRequestSuccess(data: T)

    abstract fun onRequestFailure(networkError: NetworkError)
}
