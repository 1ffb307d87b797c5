/*
 * Shows the Steam sign-in page through BaseAuthActivity and watches each navigation for the
 * callback URL. On a match it merges the callback's query and fragment parameters and broadcasts
 * grantType, state and token as ACTION_WEB_AUTH_SUCCESS on STEAM_AUTH_BROADCAST_NAME, then
 * finishes. A callback with no parameters, a null parse result or any exception is broadcast as
 * ACTION_WEB_AUTH_FAILED with a reason. Other URLs get no handling, and false is returned for
 * them.
 */
package com.xd.third.login.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SteamAuthActivity extends BaseAuthActivity {
    public static final String STEAM_AUTH_BROADCAST_NAME = "broadcast_steam_auth";
    /**
     * Prefix compared against each navigation URL; any URL that starts with it ends the flow.
     */
    public static final String STEAM_AUTH_CALLBACK_URL = "https://api.publisher.example/v1/auth/steam/callback";

    public static final String KEY_GRANT_TYPE = "grantType";
    public static final String KEY_STATE = "state";
    public static final String KEY_TOKEN = "token";

    @Override
    String getBroadcastName() {
        return STEAM_AUTH_BROADCAST_NAME;
    }

    @Override
    boolean handleOverrideUrlLoading(String url) {
        // startsWith lets the callback match with any query string or fragment after the path.
        if(!TextUtils.isEmpty(url) && url.startsWith(STEAM_AUTH_CALLBACK_URL)){
            try{
                Uri uri = Uri.parse(url);
                if(uri != null){
                    // Query and fragment are parsed into one Bundle. When a key appears in both,
                    // the fragment value wins, because putAll runs last.
                    Bundle params = HttpUtils.parseUrlQueryString(uri.getQuery(), false);
                    Bundle fragmentParams = HttpUtils.parseUrlQueryString(uri.getFragment());
                    params.putAll(fragmentParams);
                    // Any parameter at all counts as a result. Keys that are absent go into the
                    // map as null.
                    if(params.size() > 0){
                        Map<String, Object> result = new HashMap<>(3);
                        String grantType = params.getString(KEY_GRANT_TYPE);
                        String state = params.getString(KEY_STATE);
                        String token = params.getString(KEY_TOKEN);
                        result.put(KEY_GRANT_TYPE, grantType);
                        result.put(KEY_STATE, state);
                        result.put(KEY_TOKEN, token);
                        SimpleLocalBroadcastManager.getBroadCastManager(STEAM_AUTH_BROADCAST_NAME).sendBroadcast(ACTION_WEB_AUTH_SUCCESS, result);
                        finish();
                    }else{
                        String info = "login result is empty, uri :" + uri;
                        SimpleLocalBroadcastManager.getBroadCastManager(STEAM_AUTH_BROADCAST_NAME)
                                .sendBroadcast(ACTION_WEB_AUTH_FAILED, Collections.singletonMap("reason", info));
                        finish();
                    }
                }else{
                    String info = "login result uri is null, current url is: " + url;
                    SimpleLocalBroadcastManager.getBroadCastManager(STEAM_AUTH_BROADCAST_NAME)
                            .sendBroadcast(ACTION_WEB_AUTH_FAILED, Collections.singletonMap("reason", info));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                String info = e.getMessage();
                SimpleLocalBroadcastManager.getBroadCastManager(STEAM_AUTH_BROADCAST_NAME)
                        .sendBroadcast(ACTION_WEB_AUTH_FAILED, Collections.singletonMap("reason", info));
                finish();
            }
        }
        // Returns false even after the callback has been handled and the activity is finishing.
        return false;
    }
}
