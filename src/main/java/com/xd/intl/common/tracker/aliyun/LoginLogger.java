package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.utils.XDLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the steps of a login (authorize, success, failure, TapTap web login page) for the
 * event log, each with the login type being tried.
 */
public class LoginLogger {
    private static final LoginLogger INSTANCE = new LoginLogger();
    private final List<String> events = new ArrayList<>();

    public static LoginLogger getInstance() {
        return INSTANCE;
    }

    public void login2Authorize() {
        log("login_to_authorize", null);
    }

    public void loginSuccess() {
        log("login_success", null);
    }

    public void loginFailed(String reason) {
        log("login_failed", reason);
    }

    public void continueTapTapWebLoginPage(String page, String extras) {
        log("taptap_web_login_" + page, extras);
    }

    /** The events recorded so far, oldest first, as "event:loginType[:detail]". */
    public synchronized List<String> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    private synchronized void log(String event, String detail) {
        String line = event + ":" + CloudLogHelper.getTempLoginType() + (detail != null ? ":" + detail : "");
        events.add(line);
        XDLogger.i("LoginLogger " + line);
    }
}
