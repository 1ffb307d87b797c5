package com.xd.intl.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * In-process results between a screen and the code that opened it: one named channel holds at
 * most one receiver, and a broadcast goes to the receiver registered at that moment.
 */
public class SimpleLocalBroadcastManager {
    private static final Map<String, SimpleLocalBroadcastManager> MANAGERS = new HashMap<>();

    private BroadcastReceiver receiver;

    private SimpleLocalBroadcastManager() {
    }

    public static synchronized SimpleLocalBroadcastManager getBroadCastManager(String name) {
        SimpleLocalBroadcastManager manager = MANAGERS.get(name);
        if (manager == null) {
            manager = new SimpleLocalBroadcastManager();
            MANAGERS.put(name, manager);
        }
        return manager;
    }

    /**
     * Replaces any receiver registered before.
     */
    public synchronized void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public synchronized void unRegisterReceiver() {
        this.receiver = null;
    }

    public void sendBroadcast(int resultCode) {
        sendBroadcast(resultCode, null);
    }

    /**
     * Without a receiver the broadcast is dropped.
     */
    public void sendBroadcast(int resultCode, Map<String, Object> extraParams) {
        BroadcastReceiver current;
        synchronized (this) {
            current = receiver;
        }
        if (current != null) {
            current.onReceive(resultCode, extraParams);
        } else {
            XDLogger.w("no receiver for broadcast, code: " + resultCode);
        }
    }

    public interface BroadcastReceiver {
        void onReceive(int resultCode, Map<String, Object> extraParams);
    }
}
