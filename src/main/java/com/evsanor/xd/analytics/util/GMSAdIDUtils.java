/*
 * Looks up the advertising id in one blocking call. It first checks that the package
 * com.android.vending is installed, then binds to the identifier service and waits for the binder
 * that the connection callback queues. It then sends one transaction and reads a string from the
 * reply. Every failure path returns null, and once the bind succeeds the service is always
 * unbound.
 */
package com.evsanor.xd.analytics.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising id from Google Play services' identifier service over its binder,
 * without the Play services library. Must not run on the main thread, which delivers the
 * connection. Returns null when Play services is missing, does not connect within 5 seconds, or
 * fails.
 */
public class GMSAdIDUtils {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;

    public static String getGmsAdId(Context context) {
        try {
            // Only whether this package exists is checked; its info is not used, and a missing
            // package ends the lookup with null.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // Capacity 1 holds the single binder handed from the callback thread to this thread; offer
        // drops any binder from a second connect.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            // Blocks this thread for at most five seconds; null means the service never connected
            // in that time.
            IBinder binder = binders.poll(5, TimeUnit.SECONDS);
            if (binder == null) {
                return null;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token goes first so the service accepts the transaction;
                // readException rethrows any error the service wrote into the reply before the id
                // string is read.
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path after a successful bind, including timeout and a failed
            // transaction, so the connection is never left bound.
            context.unbindService(connection);
        }
    }
}
