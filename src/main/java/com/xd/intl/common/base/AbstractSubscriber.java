/*
 * Adapts an RxJava observer to the SDK's Callback so that a stream's results and failures both
 * arrive through the one onCallback method. Each emitted value is passed with a null error. Each
 * failure is passed with a null value and an XDGError: the thrown one if it already is an
 * XDGError, otherwise a new one with COMMON_ERROR and a derived message.
 */
package com.xd.intl.common.base;

import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;

import io.reactivex.observers.DisposableObserver;

import java.io.IOException;

public class AbstractSubscriber<T> extends DisposableObserver<T> {

  public static final int COMMON_ERROR = 1028;

  private final Callback<T> mCallback;

  public AbstractSubscriber(Callback<T> callback) {
    this.mCallback = callback;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Only a CallbackStub is told that the subscription started; plain callbacks see just results
    // and errors.
    if (this.mCallback instanceof CallbackStub) {
      ((CallbackStub<T>) this.mCallback).onStart();
    }
  }

  @Override
  public void onNext(T t) {
    if (this.mCallback != null) {
      this.mCallback.onCallback(t, null);
    }
  }

  @Override
  public void onError(Throwable e) {
    XDLogger.e(e.getMessage());
    String message = null;
    if (e instanceof XDGError) {
      XDGError result = (XDGError) e;
      if (this.mCallback != null) {
        this.mCallback.onCallback(null, result);
      }
    } else {
      // IO failures get a localized network-error message, which the CN region replaces with fixed
      // text; other errors keep their own message, which may be null.
      if (e instanceof IOException) {
        message = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry");
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
          message = "网络错误，请稍后重试";
        }
      } else {
        message = e.getMessage();
      }
      if (this.mCallback != null) {
        this.mCallback.onCallback(null, new XDGError(COMMON_ERROR, message));
      }
    }
  }

  @Override
  public void onComplete() {

  }
}
