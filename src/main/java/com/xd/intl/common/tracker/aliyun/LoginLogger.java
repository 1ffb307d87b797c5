/*
 * Keeps one shared instance. Each public method names one login step and passes an optional detail
 * to log. log stamps it with CloudLogHelper's current login type, keeps it in memory and writes it
 * to the info log. Counted steps join their parts as "times:reason" or "scene:times". The
 * in-memory list only grows, and getEvents hands out a copy of it.
 */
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
    /**
     * Created eagerly. The list is guarded because both log and getEvents are synchronized.
     */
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
        // The page name becomes part of the event name, so page "scan" records
        // "taptap_web_login_scan".
        log("taptap_web_login_" + page, extras);
    }

    public void login2AuthorizeSuccess() {
        log("login_to_authorize_success", null);
    }

    public void login2AuthorizeFailed(String reason) {
        log("login_to_authorize_failed", reason);
    }

    public void smsLoginPage(String page, String extras) {
        // Only extras is recorded here, and an empty extras counts as absent, so no trailing ":"
        // is added.
        log("sms_login_page", extras == null || extras.isEmpty() ? null : extras);
    }

    public void emailLoginPage() {
        log("email_login_page", null);
    }

    public void phoneBtnClick(String button) {
        log("phone_button_click", button);
    }

    public void emailBtnClick(String button) {
        log("email_button_click", button);
    }

    public void captchaPage(String scene, int times) {
        // For example, scene "login" on the second try gives the detail "login:2".
        log("captcha_page", scene + ":" + times);
    }

    public void captchaSuccess(String scene, int times) {
        log("captcha_success", scene + ":" + times);
    }

    public void mobileOtpSendSuccess(int times) {
        log("mobile_otp_send_success", String.valueOf(times));
    }

    public void mobileOtpSendFailed(int times, String reason) {
        // A null reason is written as the text "null", for example "3:null".
        log("mobile_otp_send_failed", times + ":" + reason);
    }

    public void emailOtpSendSuccess(int times) {
        log("email_otp_send_success", String.valueOf(times));
    }

    public void emailOtpSendFailed(int times, String reason) {
        log("email_otp_send_failed", times + ":" + reason);
    }

    public void mobileOtpVerifySuccess(int times) {
        log("mobile_otp_verify_success", String.valueOf(times));
    }

    public void mobileOtpVerifyFailed(int times, String reason) {
        log("mobile_otp_verify_failed", times + ":" + reason);
    }

    public void emailOtpVerifySuccess(int times) {
        log("email_otp_verify_success", String.valueOf(times));
    }

    public void emailOtpVerifyFailed(int times, String reason) {
        log("email_otp_verify_failed", times + ":" + reason);
    }

    /** The events recorded so far, oldest first, as "event:loginType[:detail]". */
    public synchronized List<String> getEvents() {
        // A read-only copy, so callers can iterate over it while more events are being added.
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    private synchronized void log(String event, String detail) {
        // With login type "phone" and no detail, loginSuccess records "login_success:phone". With
        // an empty login type it records "login_success:".
        String line = event + ":" + CloudLogHelper.getTempLoginType() + (detail != null ? ":" + detail : "");
        events.add(line);
        XDLogger.i("LoginLogger " + line);
    }
}
