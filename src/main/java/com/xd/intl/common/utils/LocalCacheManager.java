package com.xd.intl.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.entities.AgreementConfigV2;

/**
 * Values the SDK keeps between runs, in the app's shared preferences.
 */
public class LocalCacheManager {
    private static final String SP_NAME = "xdg_local_cache";
    private static final String KEY_SERVER_CONFIG = "server_config";
    private static final String KEY_UPDATE_TOKEN_TIME = "update_token_time";
    private static final String KEY_AREA_CODE_INFO_LIST = "area_code_info_list";
    private static final String KEY_AGREEMENT_CONFIG_V2 = "server_agreement_config_v2";

    private static SharedPreferences sp() {
        return LifeUtil.getApp().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void saveServerConfig(XDGServerConfig config) {
        sp().edit().putString(KEY_SERVER_CONFIG, GsonUtils.obj2Json(config)).apply();
    }

    /**
     * The last server config saved, or null when none was saved or it can't be read.
     */
    public static XDGServerConfig getServerConfigCache() {
        return GsonUtils.json2Obj(sp().getString(KEY_SERVER_CONFIG, null), XDGServerConfig.class);
    }

    public static long getLastUpdateTokenTime() {
        return sp().getLong(KEY_UPDATE_TOKEN_TIME, 0L);
    }

    public static void setUpdateTokenTime(long time) {
        sp().edit().putLong(KEY_UPDATE_TOKEN_TIME, time).apply();
    }

    /** The phone area codes the server gave (a JSON list of AreaCodeInfo), or null. */
    public static String getAreaCodeInfoListJsonStr() {
        return sp().getString(KEY_AREA_CODE_INFO_LIST, null);
    }

    /** The agreement config (v2) the server gave, or null when none is kept. */
    public static AgreementConfigV2 getServerAgreementConfigV2Cache() {
        return GsonUtils.json2Obj(sp().getString(KEY_AGREEMENT_CONFIG_V2, null), AgreementConfigV2.class);
    }
}
