// Stands in for TapTap's TapSDK Bootstrap (com.tapsdk.bootstrap), which is not served: a plain
// stand-in that keeps the config it was started with; no TapTap service is contacted.
package com.tapsdk.bootstrap;

import android.app.Activity;

import com.tds.common.entities.TapConfig;

public class TapBootstrap {
    private static volatile TapConfig config;

    public static void init(Activity activity, TapConfig tapConfig) {
        config = tapConfig;
    }

    /** The config of the last init, for inspection; null before. */
    public static TapConfig getConfig() {
        return config;
    }
}
