/*
 * FACTORY makes a new listener for each call, so startNanos belongs to one call only. callStart
 * records the start, and callEnd or callFailed logs the encoded path with the elapsed
 * milliseconds.
 */
package com.xd.intl.common.net.interceptors;

import com.xd.intl.common.utils.XDLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Logs each call's duration and outcome at debug level.
 */
public class HttpEventListener extends EventListener {
    public static final Factory FACTORY = call -> new HttpEventListener();

    private long startNanos;

    @Override
    public void callStart(Call call) {
        startNanos = System.nanoTime();
    }

    @Override
    public void callEnd(Call call) {
        XDLogger.d("http " + call.request().url().encodedPath() + " done in " + elapsedMillis() + "ms");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        XDLogger.d("http " + call.request().url().encodedPath() + " failed in " + elapsedMillis() + "ms: " + ioe);
    }

    private long elapsedMillis() {
        // Converts nanoseconds to milliseconds by integer division, so 2_500_000 ns gives 2 ms.
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }
}
