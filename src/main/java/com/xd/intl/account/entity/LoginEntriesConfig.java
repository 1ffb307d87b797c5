/*
 * Collects login entry types through a Builder, which drops repeats so that each type keeps the
 * position where it was first added. build then gives an immutable snapshot.
 */
package com.xd.intl.account.entity;

import com.xd.intl.common.entities.LoginEntryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sign-in entries the login chooser offers, in the order they were added (each once).
 */
public class LoginEntriesConfig {
    private final List<LoginEntryType> loginEntries;

    private LoginEntriesConfig(List<LoginEntryType> loginEntries) {
        // Callers of getLoginEntries get a read-only view and can't change the config.
        this.loginEntries = Collections.unmodifiableList(loginEntries);
    }

    public List<LoginEntryType> getLoginEntries() {
        return loginEntries;
    }

    public static class Builder {
        private final List<LoginEntryType> entries = new ArrayList<>();

        public Builder addLoginEntry(LoginEntryType type) {
            // A repeated type is ignored. Adding A, B, A gives [A, B].
            if (!entries.contains(type)) {
                entries.add(type);
            }
            return this;
        }

        public LoginEntriesConfig build() {
            // Copying the list means later addLoginEntry calls on the same builder don't change
            // configs that were already built.
            return new LoginEntriesConfig(new ArrayList<>(entries));
        }
    }
}
