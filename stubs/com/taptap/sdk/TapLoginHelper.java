// Stands in for the TapTap sign-in SDK (com.taptap.sdk.TapLoginHelper), not served. A plain
// stand-in: startTapLogin answers on the main looper with a token made from the request (the
// scopes asked for, a kid and mac_key derived from them). Tests reach the cancel and error paths
// with answerNextLoginWith(CANCEL / ERROR), which holds for one sign-in.
package com.taptap.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class TapLoginHelper {
    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    public enum Outcome { LOGIN, CANCEL, ERROR }

    private static volatile TapLoginResultCallback callback;
    private static volatile Outcome nextOutcome = Outcome.LOGIN;

    public static void answerNextLoginWith(Outcome outcome) {
        nextOutcome = outcome;
    }

    public static void registerLoginCallback(TapLoginResultCallback resultCallback) {
        callback = resultCallback;
    }

    public static void unregisterLoginCallback() {
        callback = null;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        final Outcome outcome = nextOutcome;
        nextOutcome = Outcome.LOGIN;
        final String[] scopes = permissions == null ? new String[0] : permissions.clone();
        new Handler(Looper.getMainLooper()).post(() -> {
            TapLoginResultCallback cb = callback;
            if (cb == null) return;
            switch (outcome) {
                case CANCEL:
                    cb.onLoginCancel();
                    break;
                case ERROR:
                    cb.onLoginError(new AccountGlobalError("access_denied", "stand-in sign-in error"));
                    break;
                default:
                    AccessToken token = new AccessToken();
                    String joined = String.join(",", scopes);
                    token.kid = "tap-kid-" + Integer.toHexString(joined.hashCode());
                    token.mac_key = "tap-mac-" + Integer.toHexString((activity.getPackageName() + joined).hashCode());
                    token.access_token = "tap-access-" + Integer.toHexString(token.kid.hashCode());
                    token.scopeSet = new LinkedHashSet<>(Arrays.asList(scopes));
                    AccessToken.setCurrentAccessToken(token);
                    cb.onLoginSuccess(token);
            }
        });
    }
}
