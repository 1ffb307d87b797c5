// Stands in for TapTap's TapSDK account user (com.tapsdk.bootstrap.account.TDSUser), which is not
// served: a plain stand-in with no signed-in user, so logging out does nothing.
package com.tapsdk.bootstrap.account;

import com.tapsdk.lc.LCObject;
import com.tapsdk.lc.LCUser;

import io.reactivex.Observable;

public class TDSUser extends LCUser {
    public static void logOut() {
    }

    public static TDSUser getCurrentUser() {
        return null;
    }

    @Override
    public Observable<LCObject> fetchInBackground() {
        return Observable.just(this);
    }
}
