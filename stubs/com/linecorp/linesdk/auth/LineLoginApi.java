// Stands in for the LINE login SDK (com.linecorp.linesdk), which is not served: a plain stand-in
// with the members the app calls. The login intents open the stand-in LineAuthenticationActivity,
// which answers as the system property "linesdk.standin.result" says.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import java.util.ArrayList;

public class LineLoginApi {
    private LineLoginApi() {
    }

    /** Login through the LINE app. */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return loginIntent(context, channelId, params, true);
    }

    /** Login in the browser. */
    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId, LineAuthenticationParams params) {
        return loginIntent(context, channelId, params, false);
    }

    private static Intent loginIntent(Context context, String channelId, LineAuthenticationParams params, boolean lineApp) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(LineAuthenticationActivity.EXTRA_SCOPES, scopes)
                .putExtra(LineAuthenticationActivity.EXTRA_LINE_APP, lineApp);
    }

    /** No result data (the screen died) is an internal error. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(LineAuthenticationActivity.EXTRA_RESPONSE_CODE)) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(LineAuthenticationActivity.EXTRA_RESPONSE_CODE));
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, null);
        }
        return new LineLoginResult(code,
                new LineCredential(new LineAccessToken(intent.getStringExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN))),
                new LineProfile(intent.getStringExtra(LineAuthenticationActivity.EXTRA_USER_ID)));
    }
}
