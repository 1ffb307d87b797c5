package com.xd.third.login;

import android.app.Activity;
import android.content.Intent;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.third.login.ui.LineAuthActivity;

import java.util.Map;

/**
 * The third-login module's entry for the other modules, called by name through IscServiceManager
 * as "XDThirdLogin".
 */
@IscService("XDThirdLogin")
public class IscXDThirdLoginService {

    /**
     * Starts LINE sign-in for a bind. The answer on the "line" channel reaches callback once, on
     * the main thread: a token map (see LineAuthReceiver) or an XDGError whose code is
     * LineAuthActivity.LINE_AUTH_CANCEL or LINE_AUTH_FAIL.
     */
    @IscMethod("lineLogin")
    public static void lineLogin(Activity activity, Callback<Map<String, Object>> callback) {
        // The receiver goes in before the screen starts, so no answer arrives without it.
        SimpleLocalBroadcastManager.getBroadCastManager("line").registerReceiver(new LineAuthReceiver(callback));
        activity.startActivity(new Intent(activity, LineAuthActivity.class));
    }

    /**
     * This module signs in to no Twitter session (the Twitter SDK is not part of the app), so no
     * Twitter token is ever active here.
     */
    @IscMethod("isTwitterTokenActive")
    public static boolean isTwitterTokenActive() {
        return false;
    }
}
