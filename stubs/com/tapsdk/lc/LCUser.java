// Stands in for TapSDK's storage user (com.tapsdk.lc.LCUser), not served: associating auth data
// puts it under authData.<platform> and answers this user.
package com.tapsdk.lc;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;

public class LCUser extends LCObject {
    @SuppressWarnings("unchecked")
    public Observable<LCUser> associateWithAuthData(Map<String, Object> authData, String platform) {
        Object all = serverData.get("authData");
        Map<String, Object> map = all instanceof Map ? (Map<String, Object>) all : new HashMap<>();
        map.put(platform, authData);
        serverData.put("authData", map);
        return Observable.just(this);
    }
}
