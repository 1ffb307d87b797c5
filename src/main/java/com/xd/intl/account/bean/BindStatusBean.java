package com.xd.intl.account.bean;

/**
 * The server's answer to a bind or unbind: whether it took effect.
 */
public class BindStatusBean {
    private boolean status;

    public BindStatusBean() {
    }

    public BindStatusBean(boolean status) {
        this.status = status;
    }

    public boolean isStatus() {
        return status;
    }
}
