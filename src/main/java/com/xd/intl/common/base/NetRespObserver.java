package com.xd.intl.common.base;

import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.net.NetworkError;
import com.xd.intl.common.net.NetworkErrorKt;
import com.xd.intl.common.utils.NetworkUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import kotlin.Unit;

/**
 * Passes a request's answer to an OnNetReqResultListener: each value to onSuccess, an error to
 * onFailure with the HTTP status and the SDK error (after the network-block dialog, if the server
 * sent one).
 */
public class NetRespObserver<T> implements Observer<T> {
    private final OnNetReqResultListener<T> listener;

    public NetRespObserver(OnNetReqResultListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        if (listener != null) {
            listener.onSuccess(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        final NetworkError networkError = e instanceof NetworkError
                ? (NetworkError) e : NetworkUtils.INSTANCE.throwableMap2NetworkError(e);
        NetworkUtils.INSTANCE.checkNetworkBlock(networkError, () -> {
            if (listener != null) {
                listener.onFailure(networkError.getHttpCode(), NetworkErrorKt.convert2XDGError(networkError));
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onComplete() {
    }
}
