package com.xd.intl.common.entities;

/**
 * The ways to sign in: a number the server knows and the name the game and the web pages use.
 */
public enum LoginEntryType {
    DEFAULT(-1, "Default"),
    GUEST(0, "Guest"),
    APPLE(2, "Apple"),
    GOOGLE(3, "Google"),
    FACEBOOK(4, "Facebook"),
    TAP_TAP(5, "TapTap"),
    LINE(6, "Line"),
    TWITTER(7, "Twitter"),
    STEAM(10, "Steam"),
    PHONE(11, "Phone"),
    EMAIL(12, "Email");

    private final int type;
    private final String name;

    LoginEntryType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-insensitive; an unknown name throws IllegalArgumentException.
     */
    public static LoginEntryType getLoginEntryTypeByName(String name) {
        for (LoginEntryType entryType : values()) {
            if (entryType.name.equalsIgnoreCase(name)) {
                return entryType;
            }
        }
        throw new IllegalArgumentException("unsupported login entry type: " + name);
    }
}
