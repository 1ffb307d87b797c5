// Stands in for the TapTap sign-in SDK's phone login hooks (com.taptap.sdk.TapPhoneLoginManager),
// not served: keeps the client fallback callback the sign-in registers; the stand-in SDK page
// never asks for it.
package com.taptap.sdk;

public class TapPhoneLoginManager {
    public interface ClientLoginCallback2 {
        void onClientLogin(String[] permissions);
    }

    public interface PhoneLoginCallback2 {
        void continueWebLogin(String token, String type, String... permissions);

        void cancelLogin();
    }

    private static final TapPhoneLoginManager INSTANCE = new TapPhoneLoginManager();
    private ClientLoginCallback2 clientLoginCallback;
    private PhoneLoginCallback2 phoneLoginCallback2;

    public static TapPhoneLoginManager getInstance() {
        return INSTANCE;
    }

    public void registerClientLoginCallback2(ClientLoginCallback2 callback) {
        clientLoginCallback = callback;
    }

    public void removeClientLoginCallback() {
        clientLoginCallback = null;
    }

    public PhoneLoginCallback2 getPhoneLoginCallback2() {
        return phoneLoginCallback2;
    }
}
