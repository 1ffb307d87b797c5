package com.xd.intl.common.utils

import io.reactivex.SingleEmitter

/**
 * Emits only while someone still listens; a late result after disposal is dropped.
 */
fun <T : Any> SingleEmitter<T>.safeOnSuccess(value: T) {
    if (!isDisposed) onSuccess(value)
}

/**
 * Like safeOnSuccess; an error after disposal is dropped instead of reaching the global handler.
 */
fun <T> SingleEmitter<T>.safeOnError(error: Throwable) {
    tryOnError(error)
}
