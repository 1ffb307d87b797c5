/*
 * Holds the merged SDK configuration and the payment method list as a lazily created singleton.
 * init takes a config from metadata or parses one from an assets JSON file, then fetches server
 * config asynchronously. The server values, or the cached copy on failure, are merged into that
 * config and the listener is then told loading finished. getXdConfig rebuilds the config from
 * assets and the cached server config when it is still null.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.entities.PaymentMethodConfig;
import com.xd.intl.common.net.Api;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class XDConfigManager {
    /**
     * volatile keeps the double-checked locking in getInstance from exposing a partly built
     * instance.
     */
    private static volatile XDConfigManager instance;
    private XDConfig xdConfig;
    /**
     * Final list that updateXDConfigByServerConfig empties and refills; getPaymentMethodConfigs
     * hands out this same live list.
     */
    private final List<PaymentMethodConfig> paymentMethodConfigs = new ArrayList<>();

    private XDConfigManager() {
    }

    public static XDConfigManager getInstance() {
        if (instance == null) {
            synchronized (XDConfigManager.class) {
                if (instance == null) {
                    instance = new XDConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * configLoadedListener is called on the main thread after both success and failure, so it must
     * not be null.
     */
    public void init(Context context, XDConfig configFromMetadata, IConfigLoadedListener configLoadedListener) {
        if (configFromMetadata != null) {
            this.xdConfig = configFromMetadata;
        } else {
            String json = FileUtils.getJsonFromAssetsFile(context, EnvHelper.getConfigFileName());
            this.xdConfig = GsonUtils.json2Obj(json, XDConfig.class);
        }
        fetchServerConfig(configLoadedListener);
    }

    /**
     * If parsing yields null, the assets are read and parsed again on the next call.
     */
    public XDConfig getXdConfig() {
        if (xdConfig == null) {
            String json = FileUtils.getJsonFromAssetsFile(LifeUtil.getApp(), EnvHelper.getConfigFileName());
            xdConfig = GsonUtils.json2Obj(json, XDConfig.class);
            updateXDConfigByServerConfig(LocalCacheManager.getServerConfigCache());
        }
        return xdConfig;
    }

    public String getXDClientId() {
        return getXdConfig().clientId;
    }

    public RegionType getRegionType() {
        return getXdConfig().getRegionType();
    }

    /**
     * A missing config is treated as CN.
     */
    public boolean isRegionTypeCN() {
        final XDConfig xdConfig = getXdConfig();
        if (xdConfig != null) {
            return xdConfig.getRegionType() == RegionType.CN;
        }
        return true;
    }

    public List<PaymentMethodConfig> getPaymentMethodConfigs() {
        return paymentMethodConfigs;
    }

    /**
     * appId, serverRegion, bind entries and the three flags are overwritten even when the server
     * value is null. The three URLs and the whitelist are replaced only by non-empty server
     * values. Payment methods are updated even when xdConfig is null.
     */
    private void updateXDConfigByServerConfig(XDGServerConfig xdgServerConfig) {
        if (xdgServerConfig != null) {
            final TDSConfig serverCfg = xdgServerConfig.getConfigs();
            if (serverCfg != null) {
                if (xdConfig != null) {
                    xdConfig.appId = serverCfg.appId;
                    xdConfig.serverRegion = serverCfg.region;
                    if (!TextUtils.isEmpty(serverCfg.reportUrl)) {
                        xdConfig.reportUrl = serverCfg.reportUrl;
                    }
                    if (!TextUtils.isEmpty(serverCfg.logoutUrl)) {
                        xdConfig.logoutUrl = serverCfg.logoutUrl;
                    }
                    if (!TextUtils.isEmpty(serverCfg.webPayUrl)) {
                        xdConfig.webPayUrl = serverCfg.webPayUrl;
                    }
                    xdConfig.bindEntryList = serverCfg.bindEntryList;
                    xdConfig.bindEntriesConfig = serverCfg.bindEntriesConfig;
                    xdConfig.enableTapPostAuth = serverCfg.enableTapPostAuth;
                    xdConfig.enableDouYinCPS = serverCfg.enableDouYinCPS;
                    xdConfig.enableDouYinCPSReport = serverCfg.enableDouYinCPSReport;
                    if (serverCfg.webWhiteList != null && !serverCfg.webWhiteList.isEmpty()) {
                        xdConfig.webWhiteList = serverCfg.webWhiteList;
                    }
                }
                final List<PaymentMethodConfig> serviceConfigPaymentMethodConfigs = serverCfg.paymentMethodConfigs;
                if (serviceConfigPaymentMethodConfigs != null) {
                    if (serviceConfigPaymentMethodConfigs.size() > 1) {
                        // Sorts the server's list in place by descending weight: weights 1, 5, 3
                        // become 5, 3, 1.
                        Collections.sort(serviceConfigPaymentMethodConfigs, new Comparator<PaymentMethodConfig>() {
                            @Override
                            public int compare(PaymentMethodConfig o1, PaymentMethodConfig o2) {
                                return Integer.compare(o2.getWeight(), o1.getWeight());
                            }
                        });
                    }
                    // A non-null empty server list clears the current methods; a null list keeps
                    // them.
                    paymentMethodConfigs.clear();
                    paymentMethodConfigs.addAll(serviceConfigPaymentMethodConfigs);
                }
            }
        }
        // Applied even when no server config is available, so the whitelist is never left null
        // while a config exists.
        if (xdConfig != null && xdConfig.webWhiteList == null) {
            final List<String> whiteList = new ArrayList<>(2);
            whiteList.add("studio-cn.example");
            whiteList.add("studio-global.example");
            xdConfig.webWhiteList = whiteList;
        }
    }

    //获取国家或地区代码
    public String getCountryOrRegion() {
        // Order of preference is the environment override, then the server region, then "CN" or
        // "DF" by region type. serverRegion is read from the field directly, so xdConfig must
        // already be loaded.
        String targetCountryOrRegion = EnvHelper.getTargetCountryOrRegion();
        if (TextUtils.isEmpty(targetCountryOrRegion)) {
            targetCountryOrRegion = xdConfig.serverRegion;
        }
        if (TextUtils.isEmpty(targetCountryOrRegion)) {
            if (isRegionTypeCN()) {
                targetCountryOrRegion = "CN";
            } else {
                //默认其他地区
                targetCountryOrRegion = "DF";
            }
        }
        return targetCountryOrRegion;
    }

    private void fetchServerConfig(IConfigLoadedListener configLoadedListener) {
        // The request runs on the IO scheduler and the callbacks run on the main thread.
        Api.getInstance().getCommonApiService().fetchTDSCoreConfig().subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new NetRespObserver<>(new OnNetReqResultListener<XDGServerConfig>() {
            @Override
            public void onSuccess(XDGServerConfig xdgServerConfig) {
                // A null response skips both the merge and the cache save but still notifies the
                // listener.
                if (xdgServerConfig != null) {
                    updateXDConfigByServerConfig(xdgServerConfig);
                    LocalCacheManager.saveServerConfig(xdgServerConfig);
                }
                configLoadedListener.onConfigLoaded();
            }

            @Override
            public void onFailure(int errCode, XDGError error) {
                // On failure the last cached server config, if any, is merged instead.
                updateXDConfigByServerConfig(LocalCacheManager.getServerConfigCache());
                configLoadedListener.onConfigLoaded();
            }
        }));

    }

    public interface IConfigLoadedListener {
        void onConfigLoaded();
    }
}
