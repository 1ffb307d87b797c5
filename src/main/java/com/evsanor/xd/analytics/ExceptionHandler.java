package com.evsanor.xd.analytics;

/**
 * Logs an uncaught exception through TXALog, then hands it to the handler that was installed
 * before, so the app still crashes as it would without the SDK.
 */
class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ExceptionHandler.class.getCanonicalName();
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    static void init() {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        TXALog.i(TAG, "uncaught exception in thread " + thread.getName());
        TXALog.printStackTrace(throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
