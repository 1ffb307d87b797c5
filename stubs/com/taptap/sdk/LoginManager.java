// Stands in for the TapTap sign-in SDK's login manager (com.taptap.sdk.LoginManager), not served:
// only the pre-approval flag the sign-in reads.
package com.taptap.sdk;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private volatile boolean preApproved;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public boolean isPreApproved() {
        return preApproved;
    }

    public void setPreApproved(boolean preApproved) {
        this.preApproved = preApproved;
    }
}
