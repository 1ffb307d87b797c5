/*
 * Drives a one-time-code screen. The screen pushes actions into onAction, which throttles them and
 * starts a network call to send a code, log in, bind or unbind. Each call reports its progress and
 * outcome as OtpViewState values on viewStateSubject, which the screen observes. Some failures
 * become special states: risk codes lead to a captcha view, and email conflicts on login get their
 * own state. trackEvent and the counters feed login analytics, which are logged only when the type
 * is a phone or email login.
 */
package com.xd.intl.account.v2.ui.otp

import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.utils.AccountApiManager
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.aliyun.LoginLogger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

/**
 * otpType is fixed for the life of the model and is read only to choose which analytics calls are
 * made; the network calls are chosen by the action alone.
 */
class OtpViewModel(private val otpType: OtpType) {
    private val _viewStateSubject = BehaviorSubject.create<OtpViewState>()
    /**
     * A BehaviorSubject replays the latest state, so a screen that subscribes after a call has
     * started still gets the current Loading or result state; hide() keeps callers from pushing
     * states themselves.
     */
    val viewStateSubject: Observable<OtpViewState> = _viewStateSubject.hide()


    /**
     * Holds the action-stream subscription and the tracking subscriptions, so clear() ends both.
     */
    private val _disposable = CompositeDisposable()

    /**
     * Analytics-only counters that live as long as this model and are never reset: captchaTimes
     * grows on each captcha page view, while codeSendTimes and verifyTimes grow only on a
     * successful send or verify.
     */
    private var captchaTimes = 0
    private var codeSendTimes = 0
    private var verifyTimes = 0

    private val _actionSubject = PublishSubject.create<OtpAction>()

    /**
     * All actions go through one stream, so a second tap of the same button within a second is
     * dropped. clear() ends the stream and the next action starts it again.
     */
    fun onAction(action: OtpAction) {
        // groupBy on the action class throttles each action type on its own: SendCode at 0 s and
        // again at 0.4 s sends once, while a LogIn at 0.4 s still goes through.
        if (!_actionSubject.hasObservers()) _disposable.add(_actionSubject.groupBy { it.javaClass }
            .flatMap { it.throttleFirst(1, TimeUnit.SECONDS) }.subscribe { action ->
            when (action) {
                is OtpAction.SendCode -> sendCode(action.otpReqParam, action.sig)
                is OtpAction.SendCode4Unbind -> sendCode4Unbind(action.otpReqParam, action.sig)
                is OtpAction.LogIn -> logIn(action.unionToken)
                is OtpAction.Bind -> bind(action.unionToken)
                is OtpAction.Unbind -> unbind(action.unbindTypeBean)
            }
        })
        // Pushed only after the subscribe above, so the first action reaches the freshly built
        // stream.
        _actionSubject.onNext(action)
    }

    /**
     * Observable.just emits and completes synchronously on the calling thread, so the event is
     * handled before this returns.
     */
    fun trackEvent(event: OtpLogEvent) {
        _disposable.add(Observable.just(event).subscribe {
            when (event) {
                is OtpLogEvent.PageView -> trackPageView()
                is OtpLogEvent.ButtonClick -> trackButtonClick(event.buttonType)
                is OtpLogEvent.CaptchaPageView -> {
                    val scene = event.scene
                    // Incremented before logging, so the first captcha page view is reported as 1;
                    // CaptchaSuccess reuses the same count, so a success after the second page
                    // view reports 2.
                    captchaTimes++
                    trackCaptchaPageView(scene, captchaTimes)
                }

                is OtpLogEvent.CaptchaSuccess -> trackCaptchaSuccess(event.scene, captchaTimes)
            }
        })
    }

    fun clear() {
        _disposable.clear()
    }

    private fun sendCode(otpReqParam: OtpReqParam, sig: String?) {
        // When sig is present it is sent as a one-entry Risk-Authenticate-Sig header map; a null
        // sig passes null instead of a map.
        AccountApiManager.sendVerificationCode(otpReqParam, sig?.let { mapOf("Risk-Authenticate-Sig" to it) })
            .doOnSubscribe {
                // These two hooks sit above subscribeOn, so Loading(true) and Loading(false) are
                // pushed on an io thread, while success and failure states reach observers on the
                // main thread through observeOn.
                renderViewState(OtpViewState.Loading(true))
            }.doFinally {
                renderViewState(OtpViewState.Loading(false))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<CodeSendResult>() {
                override fun onRequestSuccess(data: CodeSendResult) {
                    // Pre-increment, so the first successful send logs 1; the count carries over
                    // to later sends and failures.
                    trackOtpSendSuccess(++codeSendTimes)
                    renderViewState(OtpViewState.ShowCountDownTimer(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // Failures do not bump the counter: after two successful sends a failure logs
                    // 2, and before any success it logs 0. A null error message is logged as an
                    // empty reason.
                    trackOtpSendFailed(codeSendTimes, networkError.errorMsg ?: "")
                    // bizCode 40024 or 40025 becomes ShowRiskView instead of Error, so the screen
                    // gets the captcha scene rather than a generic error.
                    handleRiskViewError(networkError) { renderViewState(OtpViewState.Error(networkError)) }
                }
            })
    }

    /**
     * Same flow as sendCode, including the shared codeSendTimes counter, but it calls the unbind
     * send endpoint.
     */
    private fun sendCode4Unbind(otpReqParam: OtpReqParam, sig: String?) {
        AccountApiManager.sendVerificationCode4Unbind(otpReqParam, sig?.let { mapOf("Risk-Authenticate-Sig" to it) })
            .doOnSubscribe {
                renderViewState(OtpViewState.Loading(true))
            }.doFinally {
                renderViewState(OtpViewState.Loading(false))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<CodeSendResult>() {
                override fun onRequestSuccess(data: CodeSendResult) {
                    trackOtpSendSuccess(++codeSendTimes)
                    renderViewState(OtpViewState.ShowCountDownTimer(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    trackOtpSendFailed(codeSendTimes, networkError.errorMsg ?: "")
                    handleRiskViewError(networkError) { renderViewState(OtpViewState.Error(networkError)) }
                }
            })
    }

    /**
     * Unlike the other calls, login failures are checked for email-conflict codes, not risk codes.
     */
    private fun logIn(unionToken: UnionToken) {
        AccountApiManager.unionLogin(unionToken)
            .doOnSubscribe {
                renderViewState(OtpViewState.Loading(true))
            }.doFinally {
                renderViewState(OtpViewState.Loading(false))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<XDAccessToken>() {
                override fun onRequestSuccess(data: XDAccessToken) {
                    // The first successful verify logs 1; failures log the number of successes so
                    // far, the same rule as for sends.
                    trackOtpVerifySuccess(++verifyTimes)
                    renderViewState(OtpViewState.UnionLoginSuccess(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    trackOtpVerifyFailed(verifyTimes, networkError.errorMsg ?: "")
                    handleEmailConflictError(networkError) { renderViewState(OtpViewState.Error(networkError)) }
                }
            })
    }

    /**
     * Bind and unbind update no counters and both end in BindProcessResult; their failures go
     * through the risk-code check, as code sending does.
     */
    private fun bind(unionToken: UnionToken) {
        AccountApiManager.unionBind(unionToken)
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    renderViewState(OtpViewState.BindProcessResult(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleRiskViewError(networkError) { renderViewState(OtpViewState.Error(networkError)) }
                }
            })
    }

    private fun unbind(unbindTypeBean: UnbindTypeBean) {
        AccountApiManager.unbind(unbindTypeBean)
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    renderViewState(OtpViewState.BindProcessResult(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleRiskViewError(networkError) { renderViewState(OtpViewState.Error(networkError)) }
                }
            })
    }

    /**
     * Every state change goes through here, and the BehaviorSubject keeps only the latest one.
     */
    private fun renderViewState(state: OtpViewState) {
        _viewStateSubject.onNext(state)
    }

    private fun handleEmailConflictError(networkError: NetworkError, otherWise: () -> Unit) {
        when (networkError.bizCode) {
            // 40021, 40901 and 40902 show EmailConflictError; any other code falls through to
            // otherWise.
            40021, 40901, 40902 -> {
                renderViewState(OtpViewState.EmailConflictError(networkError))
            }

            else -> otherWise.invoke()
        }
    }

    private fun handleRiskViewError(networkError: NetworkError, otherWise: () -> Unit) {
        when (networkError.bizCode) {
            40024, 40025 -> {
                // The scene comes from the error's captcha_scene entry; a missing map, a missing
                // key or a non-string value yields an empty scene rather than a failure.
                val scene = (networkError.errorDataMap?.get("captcha_scene") as? String) ?: ""
                renderViewState(OtpViewState.ShowRiskView(scene))
            }

            else -> otherWise.invoke()
        }
    }

    /**
     * Only the phone and email login types produce page-view logs, and any other type logs
     * nothing; the tracking helpers below follow the same rule.
     */
    private fun trackPageView() {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().smsLoginPage("", "")
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailLoginPage()
        }
    }

    private fun trackButtonClick(buttonType: OtpLogEvent.ButtonType) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().phoneBtnClick(buttonType.type)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailBtnClick(buttonType.type)
        }
    }

    private fun trackCaptchaPageView(scene: String, times: Int) {
        // Captcha events for both login types go through one shared call, carrying the scene and
        // the running captchaTimes.
        if (otpType == PhoneOtpType.Login || otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().captchaPage(scene, times)
        }
    }

    private fun trackCaptchaSuccess(scene: String, times: Int) {
        if (otpType == PhoneOtpType.Login || otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().captchaSuccess(scene, times)
        }
    }

    /**
     * Phone and email logins report to separate logger methods; the same split is used for send
     * failures and for verify results.
     */
    private fun trackOtpSendSuccess(times: Int) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpSendSuccess(times)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpSendSuccess(times)
        }
    }

    private fun trackOtpSendFailed(times: Int, reason: String) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpSendFailed(times, reason)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpSendFailed(times, reason)
        }
    }

    private fun trackOtpVerifySuccess(times: Int) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpVerifySuccess(times)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpVerifySuccess(times)
        }
    }

    private fun trackOtpVerifyFailed(times: Int, reason: String) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpVerifyFailed(times, reason)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpVerifyFailed(times, reason)
        }
    }
}
