// Stands in for TapSDK's storage object (com.tapsdk.lc.LCObject), not served: a plain stand-in
// with the server data map and a fetch that answers this object.
package com.tapsdk.lc;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;

public class LCObject {
    protected final Map<String, Object> serverData = new HashMap<>();

    public Map<String, Object> getServerData() {
        return serverData;
    }

    public Observable<? extends LCObject> fetchInBackground() {
        return Observable.just(this);
    }
}
