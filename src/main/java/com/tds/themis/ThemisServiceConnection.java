/*
 * Hands the IBinder from a service connection to other threads through the static BINDER_QUEUE,
 * which holds at most one binder. Each connect callback starts a one-off single-thread executor
 * that clears any earlier binder and then puts the new one. Disconnection leaves the queue
 * unchanged.
 */
package com.tds.themis;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class ThemisServiceConnection implements ServiceConnection {
  public static final LinkedBlockingQueue<IBinder> BINDER_QUEUE =
      new LinkedBlockingQueue<IBinder>(1);

  @Override
  public void onServiceConnected(final ComponentName name, final IBinder service) {
    // The put runs off the callback thread because it can block while the queue is full. Calling
    // shutdown still lets the queued task finish.
    final ExecutorService executorService = Executors.newSingleThreadExecutor();
    executorService.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              if (!BINDER_QUEUE.isEmpty()) {
                BINDER_QUEUE.clear();
              }
              BINDER_QUEUE.put(service);
            } catch (InterruptedException exception) {
              LogUtil.log(exception.toString());
            }
          }
        });
    executorService.shutdown();
  }

  @Override
  public void onServiceDisconnected(final ComponentName name) {
    // ignore
  }
}
