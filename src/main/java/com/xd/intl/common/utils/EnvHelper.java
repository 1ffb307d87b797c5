/*
 * Holds process-wide SDK settings in static fields with setters and getters: the API environment,
 * the config file name, debug logging, the target region, and the agreement and logout UI flags.
 * Nothing is persisted, so every field starts again from its initializer in each process.
 */
package com.xd.intl.common.utils;

import android.text.TextUtils;

public class EnvHelper {
    public enum EnvEnum {
        Product,
        Dev,
    }

    private static EnvEnum currentEnv = EnvEnum.Product;

    /**
     * Any value other than Dev, null included, selects Product, so currentEnv never becomes null.
     */
    public static void setApiEnv(EnvEnum env) {
        if (env == EnvEnum.Dev) {
            currentEnv = EnvEnum.Dev;
        } else {
            currentEnv = EnvEnum.Product;
        }
    }

    public static boolean isReleaseEnv() {
        return currentEnv == EnvEnum.Product;
    }

    private static String userDefineConfigFileName;

    private final static String defaultConfigFileName = "XDConfig.json";

    public static void updateConfigFileName(String fileName) {
        userDefineConfigFileName = fileName;
    }

    /**
     * A null or empty custom name falls back to "XDConfig.json".
     */
    public static String getConfigFileName() {
        if (TextUtils.isEmpty(userDefineConfigFileName)) {
            return defaultConfigFileName;
        } else {
            return userDefineConfigFileName;
        }
    }

    private static boolean logDebuggable = false;

    public static void setLogDebuggable(boolean debuggable) {
        logDebuggable = debuggable;
    }

    public static boolean isLogDebuggable() {
        return logDebuggable;
    }


    private static String targetCountryOrRegion;

    public static void setTargetCountryOrRegion(String targetCountryOrRegion) {
        EnvHelper.targetCountryOrRegion = targetCountryOrRegion;
    }

    public static String getTargetCountryOrRegion() {
        return targetCountryOrRegion;
    }

    private static boolean isAgreementUIEnable = true; //是否现实协议UI

    public static void setAgreementUIEnable(boolean agreementUIEnable) {
        isAgreementUIEnable = agreementUIEnable;
    }

    public static boolean isIsAgreementUIEnable() {
        return isAgreementUIEnable;
    }

    //是否使用韩国的协议UI
    private static boolean isSpecialKRAgreementUI = false;

    /**
     * Also overwrites targetCountryOrRegion: true sets "KR" and false clears it to null,
     * discarding any value given earlier to setTargetCountryOrRegion, so that setter has to run
     * after this one to keep its value.
     */
    public static void setSpecialKRAgreementUI(boolean specialKRAgreementUI) {
        isSpecialKRAgreementUI = specialKRAgreementUI;

        targetCountryOrRegion = specialKRAgreementUI ? "KR" : null;
    }

    public static boolean isIsSpecialKRAgreementUI() {
        return isSpecialKRAgreementUI;
    }

    private static boolean isHideLogoutButton = false;

    public static void setHideLogoutButton(boolean hideLogoutButton) {
        isHideLogoutButton = hideLogoutButton;
    }

    public static boolean isHideLogoutButton() {
        return isHideLogoutButton;
    }
}
