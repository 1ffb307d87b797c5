// Stands in for TapTap's TapSDK account user (com.tapsdk.bootstrap.account.TDSUser), which is not
// served: a plain stand-in with no signed-in user, so logging out does nothing.
package com.tapsdk.bootstrap.account;

public class TDSUser {
    public static void logOut() {
    }
}
