package com.evsanor.xd.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the analytics work. Tasks run one at a time in the order submitted, so
 * the preset properties are ready before the first event, and events are posted in order.
 */
class Async {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TXA_ASYNC");
        thread.setDaemon(true);
        return thread;
    });

    static void submit(Runnable task) {
        EXECUTOR.submit(task);
    }
}
