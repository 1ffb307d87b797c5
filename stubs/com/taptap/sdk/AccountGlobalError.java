// Stands in for the TapTap sign-in SDK's error (com.taptap.sdk.AccountGlobalError), not served.
package com.taptap.sdk;

public class AccountGlobalError {
    public final String error;
    public final String errorDescription;

    public AccountGlobalError(String error, String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String toJsonString() {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + errorDescription + "\"}";
    }
}
