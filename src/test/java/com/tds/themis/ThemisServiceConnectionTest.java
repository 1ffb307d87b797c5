/*
 * Checks the static BINDER_QUEUE handoff in ThemisServiceConnection. A binder delivered by
 * onServiceConnected reaches a waiting poll, and a binder left untaken is replaced by a newer one,
 * so only the newest remains. The queue may be filled after onServiceConnected returns, so the
 * test polls with a five-second deadline instead of reading at once.
 */
package com.tds.themis;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemisServiceConnectionTest {

    @Test
    public void newestBinderIsHandedToTheTaker() throws Exception {
        ThemisServiceConnection connection = new ThemisServiceConnection();
        IBinder first = new Binder();
        IBinder second = new Binder();
        IBinder third = new Binder();
        connection.onServiceConnected(null, first);
        assertSame(first, ThemisServiceConnection.BINDER_QUEUE.poll(5, TimeUnit.SECONDS));

        connection.onServiceConnected(null, second);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Waits until second is actually queued, so the third delivery meets an untaken binder.
        while (ThemisServiceConnection.BINDER_QUEUE.isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // second was never taken: third replaces it instead of waiting behind it
        connection.onServiceConnected(null, third);
        deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Waits until the head is third, which shows second was dropped rather than kept ahead of
        // it.
        while (ThemisServiceConnection.BINDER_QUEUE.peek() != third && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertSame(third, ThemisServiceConnection.BINDER_QUEUE.poll(5, TimeUnit.SECONDS));
        // Nothing is left behind third, so second is gone for good.
        assertTrue(ThemisServiceConnection.BINDER_QUEUE.isEmpty());
    }
}
