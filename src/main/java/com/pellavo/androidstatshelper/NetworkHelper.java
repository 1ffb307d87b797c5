/*
 * Caches this app's UID-wide transmitted and received byte counts from TrafficStats in run(), each
 * gated by its feature flag. The getters return them until the next run() or Clear().
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

@SuppressWarnings({"JavadocBlankLines","StringConcatenationMissingWhitespace"})
public class NetworkHelper extends BaseHelper {
    private final String TAG = "[Info] NetworkHelper";

    private long networkSend;
    private long networkRecv;
    private int uid = 0;


    // The context is not used; the UID is taken from the running process.
    public NetworkHelper(Context context){
        uid = android.os.Process.myUid();
    }




    public void run(){
        try {
            if (CheckFeatureEnable(Enum_FeatureNetwork.SEND)) {
                // TrafficStats counts are cumulative for the UID, not per interval.
                networkSend = TrafficStats.getUidTxBytes(uid);
            }

            if (CheckFeatureEnable(Enum_FeatureNetwork.RECEIVED)) {
                networkRecv = TrafficStats.getUidRxBytes(uid);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception occurred when fetching network stats.");
            e.printStackTrace();
        }
    }

    public void Clear(){
        networkSend = 0L;
        networkRecv = 0L;
    }

    public long GetNetworkSendBytes_(){
        return networkSend;
    }

    public long GetNetworkRecvBytes_(){
        return networkRecv;
    }

}
