/*
 * Initializes TapSDK from the game's XD config and answers questions about the runtime
 * environment. initTapSDK merges the two channel sources into a TapDBConfig and builds a TapConfig
 * whose region type depends on the TapSDK version, read by reflection. It then calls
 * TapBootstrap.init, and when the bootstrap classes are missing it falls back to initTapSDKOther,
 * which validates the config and sets up GUID, localization and SP itself. The other helpers probe
 * for TDSUser and for sandbox or cloud environments, log the user out, and map an app language
 * code to a TapLanguage; those that touch TapSDK wrap the calls in try/catch and only log
 * failures.
 */
package com.xd.intl.common.utils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.localize.TapLanguage;
import com.tds.common.utils.GUIDHelper;
import com.tds.common.utils.Preconditions;
import com.tds.common.utils.SP;
import com.xd.intl.common.entities.TapSdkConfig;
import com.xd.intl.common.tracker.ads.ADsSdkHelper;

import java.lang.reflect.Field;
import java.util.Locale;

public class TapSDKHelper {

    /**
     * 判断是否包含 TDS 相关类
     */
    public static boolean hasTDSUserClz() {
        try {
            // Looks the class up by name only, so builds without the bootstrap SDK return false
            // instead of failing to link; catching Throwable also covers linkage errors.
            Class.forName("com.tapsdk.bootstrap.account.TDSUser");
            return true;
        } catch (Throwable exception) {
            TDSLogger.w("find tds user clz error: " + exception);
        }
        return false;
    }

    /**
     * 某些渠道分包中，不依赖于 TDS Bootstrap SDK，
     * 所以调用此接口来初始化 Common 提供的各种能力
     */
    public static void initTapSDKOther(Activity activity, TapConfig config) {
        try {
            initOtherComponent(activity, config);
        }catch (Exception e){
            TDSLogger.e("init TapSDK error: "+e.getMessage());
        }
    }

    /**
     * 初始化 Common 提供的各种能力
     *
     * @param activity {@link Activity}
     * @param config {@link TapConfig}
     */
    private static void initOtherComponent(Activity activity, TapConfig config) {
        // These checks come before any setup step, so a missing context, clientId or clientToken
        // is met before GUID, localization or SP are touched; anything thrown is logged by
        // initTapSDKOther.
        Preconditions.checkNotNull(activity.getApplicationContext(), "context cannot be null");
        Preconditions.checkNotNull(config, "TapConfig cannot be null");
        Preconditions.checkStringNotEmpty(config.clientId, "TapConfig \"clientId\" filed cannot be empty");
        Preconditions.checkStringNotEmpty(config.clientToken, "TapConfig \"clientToken\" filed cannot be empty");
        // An empty channel or gameVersion is only logged. A null evsaNorConfig is replaced with a
        // default one, so later readers never see null.
        if (config.evsaNorConfig != null) {
            if (TextUtils.isEmpty(config.evsaNorConfig.getChannel())) {
                TDSLogger.i("TapConfig channel is empty");
            }
            if (TextUtils.isEmpty(config.evsaNorConfig.getGameVersion())) {
                TDSLogger.i("TapConfig gameVersion is empty");
            }
        } else {
            config.evsaNorConfig = new TapDBConfig();
        }
        GUIDHelper.INSTANCE.init(activity.getApplicationContext());

        LocalizeManager.configSDKLocalize("TapSDK", activity, "bootstrap_lang.json", config.regionType == 0);
        // SP is initialized only once per process; later calls reuse the existing state.
        if (!SP.inited()) {
            SP.initialize(activity);
        }
    }

    /**
     * 判断当前应用是否运行在 TapTap 沙盒环境中
     */
    public static boolean isRunInSandbox() {
        // Only the presence of the system property matters, so any value, even an empty one,
        // counts as running in the sandbox.
        Object result = System.getProperties().get("flag_running_in_sandbox");
        TDSLogger.i("isRunInSandbox result: " + result);
        return result != null;
    }

    /**
     * 判断当前应用是否运行在 TapTap 云游戏环境中
     */
    public static boolean isRunInCloud() {
        TDSLogger.i("isRunInCloud result: " + Build.MODEL);
        // The model name is lowercased before matching, so a model of "TapTap-Cloud" gives true;
        // an empty or null model gives false.
        if (!TextUtils.isEmpty(Build.MODEL)) {
            return Build.MODEL.toLowerCase(Locale.getDefault()).contains("taptap");
        }
        return false;
    }
    /**
     * TDSUser logout
     */
    public static void tdsUserLogout() {
        // Catching Throwable also absorbs errors such as NoClassDefFoundError in packages built
        // without the account classes.
        try {
            TDSUser.logOut();
        } catch (Throwable throwable) {
            TDSLogger.e(throwable.getMessage());
        }
    }
    public static void setupTapSDKLanguage(int appLanguage) {
        try {
            // 应用语言到 TapSDK 语言的映射
            switch (appLanguage) {
                // App codes 0 to 6 map to fixed languages, for example 2 gives EN; any other
                // value, such as 7 or -1, selects AUTO.
                case 0:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.ZH_HANS);
                    break;
                case 1:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.ZH_HANT);
                    break;
                case 2:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.EN);
                    break;
                case 3:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.TH);
                    break;
                case 4:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.ID);
                    break;
                case 5:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.KO);
                    break;
                case 6:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.JA);
                    break;
                default:
                    LocalizeManager.changeGameSelectedLanguage(TapLanguage.AUTO);
                    break;
            }
        } catch (Throwable e) {
            TDSLogger.w("setupTapSDKLanguage error: "+e.getMessage());
        }
    }
    /**
     * TapSDK 初始化 方法
     */
    public static void initTapSDK(Activity app, TapSdkConfig config) {
        // A null config returns without logging and initializes nothing.
        if (config == null) return;

        try {
            String channel = ADsSdkHelper.getChannelName(app);
            com.xd.intl.common.entities.TapDBConfig evsaNorConfig = config.evsaNorConfig;
            // With no evsaNorConfig this value is "", so channel ends up as the ADs channel or "".
            // For example, an empty ADs channel and an evsaNor channel of "gp" give "gp", while a
            // non-empty ADs channel always wins.
            String evsaNorChannel = evsaNorConfig != null ? evsaNorConfig.channel : "";
            // 针对于 evsaNor 的渠道号，首选使用 ADsSdkHelper 提供的渠道号
            // 若其为空，再使用 evsaNor 自身配置的渠道号
            channel = TextUtils.isEmpty(channel) ? (TextUtils.isEmpty(evsaNorChannel) ? "" : evsaNorChannel) : channel;

            // When evsaNorConfig is null, this object keeps its defaults and the channel worked
            // out above is never applied.
            TapDBConfig tdsEvsaNorConfig = new TapDBConfig();
            // When evsaNorConfig is null, tdsEvsaNorConfig keeps its defaults and the channel worked
            // out above is not applied.
            if (evsaNorConfig != null) {
                tdsEvsaNorConfig.setGameVersion(evsaNorConfig.gameVersion);
                tdsEvsaNorConfig.setEnable(evsaNorConfig.enable);
                tdsEvsaNorConfig.setChannel(channel);
                // deviceLoginProperties is copied only when present, so a null value leaves the
                // TapDBConfig default in place.
                if(evsaNorConfig.deviceLoginProperties != null){
                    tdsEvsaNorConfig.setDeviceLoginProperties(evsaNorConfig.deviceLoginProperties);
                }
            }
            // The region type is worked out from the TapSDK version here, not copied from the XD
            // config.
            TapConfig tapConfig = new TapConfig.Builder()
                    .withAppContext(app)
                    .withRegionType(getTapSDKRegionType())
                    .withClientId(config.clientId)
                    .withClientToken(config.clientToken)
                    .withServerUrl(config.serverUrl)
                    .withEvsaNorConfig(tdsEvsaNorConfig)
                    .build();
            // 关闭耗时统计
            TapCommon.setDurationStatisticsEnabled(false);
            // A NoClassDefFoundError from TapBootstrap.init means the bootstrap SDK is absent, so
            // the same tapConfig goes to the Common-only setup instead; any other failure reaches
            // the outer catch.
            try {
                TapBootstrap.init(app, tapConfig);
            } catch (NoClassDefFoundError error) {
                initTapSDKOther(app, tapConfig);
            }
        }catch (Throwable e){
            // Failures are only logged as warnings, so the caller is not told that initialization
            // failed.
            TDSLogger.w("initTapSDK error: " + e.getMessage());
        }
    }

    /**
     * 获取 TapSDK 初始化使用的地区类型
     */
    private static int getTapSDKRegionType() {
        // Newer TapSDK builds number regions from 0 and older ones from 1. For example, version
        // 32701001 (at least 31000000) gives 0 for CN and 1 otherwise, while 30000000 gives 1 for
        // CN and 2 otherwise.
        int versionCode = getTapSDKVersionCode();
        int result;
        // 新旧版本 TapSDK 的地区类型取值不同
        if (versionCode >= 31000000) {
            result = XDConfigManager.getInstance().isRegionTypeCN() ? 0 : 1;
        } else {
            result = XDConfigManager.getInstance().isRegionTypeCN() ? 1 : 2;
        }
        return result;
    }

    /**
     * 获取 TapSDK 初始化使用的版本 Code
     */
    private static int getTapSDKVersionCode() {
        // This default is kept when the BuildConfig class or field cannot be read, which selects
        // the newer region numbering.
        int versionCode = 32701001;
        try {
            Class<?> buildConfigClz = Class.forName("com.tds.common.BuildConfig");
            Field versionCodeField = buildConfigClz.getField("SDK_VERSION_CODE");
            versionCode = versionCodeField.getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // Only the three listed reflection failures are logged here; the default version code
            // is returned in these cases.
            TDSLogger.e("getTapSDKVersionCode error: " + e.getMessage());
        }
        return versionCode;
    }
}
