package com.xd.intl.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.net.CommonParameterManager;
import com.xd.intl.common.utils.GUIDHelper;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.TapSDKHelper;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;

/**
 * The SDK's start: tracks the application and its activities, registers the modules' services for
 * calls by name, loads the config (XDConfig.json, then the server's), sets up the guest id file and,
 * when the config has a TapSDK part and an activity is up, starts the TapSDK; from then on requests
 * carry the common device parameters.
 * The SDK is initialized once the config is loaded, whether or not the server answered.
 */
public class XDGSDK {
    private static volatile boolean initialized = false;
    private static Application startedApp;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts the SDK once per Application; later calls with the same one do nothing. Call it on
     * the main thread.
     */
    public static synchronized void init(Context context) {
        final Application app = (Application) context.getApplicationContext();
        if (startedApp == app) return;
        startedApp = app;
        initialized = false;
        LifeUtil.init(app);
        registerIscServices();
        XDConfigManager.getInstance().init(app, null, () -> {
            if (startedApp != app) return;
            XDConfig config = XDConfigManager.getInstance().getXdConfig();
            GUIDHelper.INSTANCE.init(app, config != null ? config.clientId : "");
            CommonParameterManager.getInstance().initAfterAgreementAgreed();
            Activity top = LifeUtil.getTopActivity();
            if (config != null && config.tapSdkConfig != null && top != null) {
                TapSDKHelper.initTapSDK(top, config.tapSdkConfig);
            }
            initialized = true;
            XDLogger.i("XDGSDK initialized");
        });
    }

    private static void registerIscServices() {
        IscServiceManager.register(com.xd.intl.account.isc.IscXDAccountService.class);
        IscServiceManager.register(com.xd.intl.payment.IscXDPaymentService.class);
        IscServiceManager.register(com.xd.third.login.IscXDThirdLoginService.class);
    }
}
