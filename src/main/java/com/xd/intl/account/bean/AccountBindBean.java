package com.xd.intl.account.bean;

import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.entities.LoginEntryType;

/**
 * One row of the account centre: a bindable type, whether the user has it bound (with the
 * account's open id, e.g. the email or phone number), and what the bind-entry config allows.
 */
public class AccountBindBean {
    private final LoginEntryType loginEntryType;
    private final String openId;
    private final boolean bind;
    private final TDSConfig.BindEntriesConfig accountBindConfig;

    public AccountBindBean(LoginEntryType loginEntryType, String openId, boolean bind, TDSConfig.BindEntriesConfig accountBindConfig) {
        this.loginEntryType = loginEntryType;
        this.openId = openId;
        this.bind = bind;
        this.accountBindConfig = accountBindConfig;
    }

    public LoginEntryType getLoginEntryType() {
        return loginEntryType;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isBind() {
        return bind;
    }

    public TDSConfig.BindEntriesConfig getAccountBindConfig() {
        return accountBindConfig;
    }
}
