package com.xd.intl.common.utils;

import android.text.TextUtils;

/**
 * Values worked out once per run of the app.
 */
public class CurrentSessionDataManager {
    private static volatile CurrentSessionDataManager instance;

    private String guestUniqueID;

    private CurrentSessionDataManager() {
    }

    public static CurrentSessionDataManager getInstance() {
        if (instance == null) {
            synchronized (CurrentSessionDataManager.class) {
                if (instance == null) {
                    instance = new CurrentSessionDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * The device id a guest account is made from (see DeviceUtils.getUniqueIdForGuestUser),
     * worked out on first use.
     */
    public synchronized String getGuestUniqueID() {
        if (TextUtils.isEmpty(guestUniqueID)) {
            guestUniqueID = DeviceUtils.getUniqueIdForGuestUser(LifeUtil.getApp());
        }
        return guestUniqueID;
    }

    /** The region this run is for (the game's target country or region), or null when none is set. */
    public RegionInfo getCurSessionRegionInfo() {
        String countryCode = EnvHelper.getTargetCountryOrRegion();
        return TextUtils.isEmpty(countryCode) ? null : new RegionInfo(countryCode);
    }

    public static class RegionInfo {
        private final String countryCode;

        public RegionInfo(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
