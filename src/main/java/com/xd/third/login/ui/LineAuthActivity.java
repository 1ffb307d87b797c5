/*
 * Runs the LINE SDK login with PROFILE scope for the channel id in the XD config, turns the result
 * into a broadcast on the "line" channel, and then closes. onCreate picks the app-to-app login
 * intent when the LINE app is installed and the web login intent otherwise. onActivityResult maps
 * SUCCESS with a credential and profile to LINE_AUTH_SUCCESS carrying the access token and user
 * ID, and CANCEL to LINE_AUTH_CANCEL. Every other outcome, and any exception while reading the
 * result, becomes LINE_AUTH_FAIL. The activity sets no layout of its own.
 */
package com.xd.third.login.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.xd.intl.common.entities.LineConfig;
import com.xd.intl.common.utils.AppUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LineAuthActivity extends Activity {

    /**
     * Ties the login result to this request; results with other codes send no broadcast, but the
     * activity still finishes.
     */
    private static final int REQUEST_CODE = 0x0001;

    /**
     * Keys of the success map. LINE_TOKEN holds the access token string, and LINE_SECRET holds the
     * profile user ID.
     */
    public static final String LINE_TOKEN = "xdg_line_token";
    public static final String LINE_SECRET = "xdg_line_secret";

    /**
     * Broadcast actions on the "line" channel; their numbering differs from the codes in
     * BaseAuthActivity, where -1 means failure.
     */
    public static final int LINE_AUTH_CANCEL = -1; //line授权取消
    public static final int LINE_AUTH_FAIL = 0; //line授权失败
    public static final int LINE_AUTH_SUCCESS = 1; //line授权成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LineConfig lineConfig = XDConfigManager.getInstance().getXdConfig().lineConfig;
        // A missing config fails at once with a reason under "error", and return keeps the login
        // from starting after finish.
        if(lineConfig == null){
            SimpleLocalBroadcastManager.getBroadCastManager("line")
                    .sendBroadcast(LINE_AUTH_FAIL, Collections.singletonMap("error", "line config is empty, please check XDConfig.json file"));
            finish();
            return ;
        }

        Intent intent;
        LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                .scopes(Collections.singletonList(Scope.PROFILE))
                .build();
        // Looks for the LINE app by package name; without it, the SDK's web login is used instead
        // of handing off to the app.
        if(AppUtils.checkApkExist(this, "jp.naver.line.android")){
            intent = LineLoginApi.getLoginIntent(
                    this,
                    lineConfig.channelId,
                    params
            );
        }else{
            intent = LineLoginApi.getLoginIntentWithoutLineAppAuth(
                    this,
                    lineConfig.channelId,
                    params
            );
        }
        // The result arrives in onActivityResult, and this activity stays open until then.
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            try {
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

                switch (result.getResponseCode()) {
                    case SUCCESS:
                        LineCredential credential = result.getLineCredential();
                        LineProfile profile = result.getLineProfile();
                        // A success that lacks either the credential or the profile is reported as
                        // a failure with an empty map.
                        if(credential == null || profile == null){
                            Map<String, Object> emptyData = new HashMap<>();
                            SimpleLocalBroadcastManager.getBroadCastManager(
                                    "line").sendBroadcast(LINE_AUTH_FAIL, emptyData
                            );
                        }else{
                            Map<String, Object> tokenData = new HashMap<>();
                            String token = credential.getAccessToken().getTokenString();
                            String secret = profile.getUserId();
                            tokenData.put(LINE_TOKEN, token);
                            tokenData.put(LINE_SECRET, secret);
                            SimpleLocalBroadcastManager.getBroadCastManager("line")
                                    .sendBroadcast(LINE_AUTH_SUCCESS, tokenData);
                        }
                        break;
                    case CANCEL:
                        Map<String, Object> cancelData = new HashMap<>();
                        SimpleLocalBroadcastManager.getBroadCastManager(
                                "line").sendBroadcast(LINE_AUTH_CANCEL, cancelData
                        );
                        break;

                    // Any response code other than SUCCESS and CANCEL is reported as a failure
                    // with an empty map.
                    default:
                        Map<String, Object> failData = new HashMap<>();
                        SimpleLocalBroadcastManager.getBroadCastManager(
                                "line").sendBroadcast(LINE_AUTH_FAIL, failData
                        );
                        break;
                }

            } catch (Exception e) {
                // Any exception while reading the result is logged and reported as a plain
                // failure, so the caller is not left waiting.
                TDSLogger.e(e.getMessage());
                Map<String, Object> failData = new HashMap<>();
                SimpleLocalBroadcastManager.getBroadCastManager(
                        "line").sendBroadcast(LINE_AUTH_FAIL, failData
                );
            }
        }

        // Finishes for every result, whether or not the request code matched.
        finish();
    }
}
