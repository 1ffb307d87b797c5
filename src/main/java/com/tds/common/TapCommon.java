package com.tds.common;

/**
 * Switches of the platform SDK's common module.
 */
public class TapCommon {
    private static volatile boolean durationStatisticsEnabled = true;

    /**
     * Whether the platform SDK measures how long its calls take.
     */
    public static void setDurationStatisticsEnabled(boolean enabled) {
        durationStatisticsEnabled = enabled;
    }
}
