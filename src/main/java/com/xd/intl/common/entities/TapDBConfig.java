package com.xd.intl.common.entities;

/**
 * The analytics config as it is read from XDConfig.json.
 */
public class TapDBConfig extends EvsaNorConfig {
}
