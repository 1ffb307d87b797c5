/*
 * Sealed types for the one-time-code dialog: OtpAction carries the dialog's requests to
 * OtpViewModel, OtpViewState carries back what it should render, and OtpLogEvent names what it
 * logs. Because Error is a subclass of ShowToastMessage, a when that tests ShowToastMessage before
 * Error takes the toast branch for every Error too.
 */
package com.xd.intl.account.v2.ui.otp

import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.net.NetworkError

/** What the code dialog shows, as OtpViewModel renders it. */
sealed class OtpViewState {
    class Loading(val isLoading: Boolean) : OtpViewState()
    class ShowAccountErrorTips(val message: String) : OtpViewState()
    class ShowCodeErrorTips(val message: String) : OtpViewState()
    class ShowCountDownTimer(val codeSendResult: CodeSendResult) : OtpViewState()
    class ShowRiskView(val captchaScene: String) : OtpViewState()
    /**
     * Open so that Error can reuse it; its message may be an empty string.
     */
    open class ShowToastMessage(val message: String) : OtpViewState()

    /** A failed request: shown as a toast of the server's message. */
    class Error(val networkError: NetworkError) : ShowToastMessage(networkError.msg ?: "")
    class UnionLoginSuccess(val accessToken: XDAccessToken) : OtpViewState()
    class BindProcessResult(val bindStatusBean: BindStatusBean) : OtpViewState()
    class EmailConflictError(val networkError: NetworkError) : OtpViewState()
}

/** What the dialog asks OtpViewModel to do. */
sealed class OtpAction {
    /**
     * sig may be null, and a send may go out without it.
     */
    class SendCode(val otpReqParam: OtpReqParam, val sig: String?) : OtpAction()
    /**
     * Has the same fields as SendCode, but a separate type lets the view model treat an unbind
     * send differently.
     */
    class SendCode4Unbind(val otpReqParam: OtpReqParam, val sig: String?) : OtpAction()
    class LogIn(val unionToken: UnionToken) : OtpAction()
    class Bind(val unionToken: UnionToken) : OtpAction()
    class Unbind(val unbindTypeBean: UnbindTypeBean) : OtpAction()
}

/** The dialog's events for the login log. */
sealed class OtpLogEvent {
    object PageView : OtpLogEvent()
    class ButtonClick(val buttonType: ButtonType) : OtpLogEvent()
    class CaptchaPageView(val scene: String) : OtpLogEvent()
    class CaptchaSuccess(val scene: String) : OtpLogEvent()

    /**
     * type is the text written to the log, so SendCode logs "send_code".
     */
    enum class ButtonType(val type: String) {
        SendCode("send_code"),
        LogIn("log_in"),
        UserAgreement("user_agreement"),
        PrivacyPolicy("privacy_policy")
    }
}
