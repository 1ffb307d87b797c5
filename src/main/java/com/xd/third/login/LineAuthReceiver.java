package com.xd.third.login;

import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.third.login.ui.LineAuthActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens on the "line" channel for one answer of LineAuthActivity and turns it into the token
 * the account module binds with: {type: 6 (LINE), token: access token, secret: LINE user id}.
 */
class LineAuthReceiver implements SimpleLocalBroadcastManager.BroadcastReceiver {
    private final Callback<Map<String, Object>> callback;

    LineAuthReceiver(Callback<Map<String, Object>> callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int resultCode, Map<String, Object> extraParams) {
        SimpleLocalBroadcastManager.getBroadCastManager("line").unRegisterReceiver();
        if (resultCode == LineAuthActivity.LINE_AUTH_SUCCESS) {
            Map<String, Object> token = new HashMap<>();
            token.put("type", LoginEntryType.LINE.getType());
            token.put("token", extraParams.get(LineAuthActivity.LINE_TOKEN));
            token.put("secret", extraParams.get(LineAuthActivity.LINE_SECRET));
            callback.onCallback(token, null);
        } else if (resultCode == LineAuthActivity.LINE_AUTH_CANCEL) {
            callback.onCallback(null, new XDGError(resultCode, "line login cancel"));
        } else {
            Object error = extraParams == null ? null : extraParams.get("error");
            callback.onCallback(null, new XDGError(resultCode, error != null ? error.toString() : "line login failed"));
        }
    }
}
