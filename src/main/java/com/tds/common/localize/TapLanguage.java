package com.tds.common.localize;

/**
 * The platform SDK's languages; AUTO follows the device.
 */
public enum TapLanguage {
    AUTO, ZH_HANS, EN, ZH_HANT, JA, KO, TH, ID
}
