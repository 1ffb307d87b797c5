package com.xd.intl.common.base;

import java.util.Locale;

/**
 * The SDK's language numbers and their locales. An unknown number means English.
 */
public class Lang {
    private static final String[][] LOCALES = {
            {"zh", "CN"}, // 0 简体中文
            {"zh", "TW"}, // 1 繁体中文
            {"en", "US"}, // 2
            {"th", "TH"}, // 3
            {"in", "ID"}, // 4 印尼语
            {"ko", "KR"}, // 5
            {"ja", "JP"}, // 6
            {"de", "DE"}, // 7
            {"fr", "FR"}, // 8
            {"pt", "PT"}, // 9
            {"es", "ES"}, // 10
            {"tr", "TR"}, // 11
            {"ru", "RU"}, // 12
            {"vi", "VN"}, // 13
    };

    public static Locale createLocale(int langType) {
        String[] pair = langType >= 0 && langType < LOCALES.length ? LOCALES[langType] : LOCALES[2];
        return new Locale(pair[0], pair[1]);
    }

    /**
     * The locale text, as Locale.toString gives it: 0 gives "zh_CN", 2 gives "en_US".
     */
    public static String langDefToLocale(int langType) {
        return createLocale(langType).toString();
    }
}
