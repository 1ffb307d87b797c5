// Stands in for the LINE login SDK's login screen (com.linecorp.linesdk), which is not served: a
// plain stand-in. It answers at once as the system property "linesdk.standin.result" says:
// "success" (the default) with a token and user id made from the request, "cancel", or "error".
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiResponseCode;

import java.util.ArrayList;

public class LineAuthenticationActivity extends Activity {
    public static final String RESULT_PROPERTY = "linesdk.standin.result";
    public static final String EXTRA_CHANNEL_ID = "linesdk.channel_id";
    public static final String EXTRA_SCOPES = "linesdk.scopes";
    public static final String EXTRA_LINE_APP = "linesdk.line_app";
    public static final String EXTRA_RESPONSE_CODE = "linesdk.response_code";
    public static final String EXTRA_ACCESS_TOKEN = "linesdk.access_token";
    public static final String EXTRA_USER_ID = "linesdk.user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String channelId = request.getStringExtra(EXTRA_CHANNEL_ID);
        String outcome = System.getProperty(RESULT_PROPERTY, "success");
        Intent data = new Intent();
        if ("cancel".equals(outcome)) {
            setResult(RESULT_CANCELED, data.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name()));
        } else if ("error".equals(outcome) || TextUtils.isEmpty(channelId)) {
            setResult(RESULT_CANCELED, data.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.AUTHENTICATION_AGENT_ERROR.name()));
        } else {
            ArrayList<String> scopes = request.getStringArrayListExtra(EXTRA_SCOPES);
            String mode = request.getBooleanExtra(EXTRA_LINE_APP, false) ? "app" : "web";
            data.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name())
                    .putExtra(EXTRA_ACCESS_TOKEN, "line-" + mode + "-" + channelId + "-" + TextUtils.join("+", scopes))
                    .putExtra(EXTRA_USER_ID, "U" + Integer.toHexString(channelId.hashCode()));
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
