/*
 * Mutable bean with a getter and a setter per field. Nothing is validated or copied, and unset
 * values read as false or null.
 */
package com.tds.common.entities;

import java.util.Map;

/**
 * The platform SDK's event-analytics settings.
 */
public class TapDBConfig {
    private boolean enable;
    private String channel;
    private String gameVersion;
    /**
     * The map is stored and returned as the same reference, so changes the caller makes after
     * setDeviceLoginProperties show through getDeviceLoginProperties.
     */
    private Map<String, Object> deviceLoginProperties;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setDeviceLoginProperties(Map<String, Object> deviceLoginProperties) {
        this.deviceLoginProperties = deviceLoginProperties;
    }

    public Map<String, Object> getDeviceLoginProperties() {
        return deviceLoginProperties;
    }
}
