/*
 * Runs one dialog that handles login, binding and unbinding by a one-time code, for either a phone
 * number or an email, as chosen by an OtpType. initView finds the views, shapes them for the type
 * through initOtpType, and subscribes to the view model's viewStateSubject. Clicks go through
 * requestSendOtpCode or requestLogIn, which check the input and post OtpAction values to
 * OtpViewModel. States coming back on the main thread show a loading overlay, error tips, the
 * resend countdown or a captcha dialog, or hand a result to OnOtpResultListener and close the
 * dialog. otpType survives re-creation through the strings onSaveInstanceState writes and onCreate
 * reads back; listener does not.
 */
package com.xd.intl.account.v2.ui.otp

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat

import com.xd.intl.account.R
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.utils.ErrorHandler
import com.xd.intl.account.v2.bean.AreaCodeInfo
import com.xd.intl.account.v2.domain.model.EmailLoginReqParam
import com.xd.intl.account.v2.domain.model.EmailUnionToken
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.PhoneLoginReqParam
import com.xd.intl.account.v2.domain.model.PhoneUnionToken
import com.xd.intl.account.v2.widget.PhoneAreaSelectorWindow
import com.xd.intl.common.R as CommonR
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.base.gone
import com.xd.intl.common.base.visible
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.entities.SubAgreement
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.ui.CaptchaDialogFragment
import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.common.utils.CurrentSessionDataManager
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.widget.TDSToastManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/**
 * Serves as the click listener for the close, area code, send code and log in views, and onClick
 * dispatches on the clicked view's id.
 */
class OtpLoginDialogFragment : BaseDialogFragment(), View.OnClickListener {

    companion object {
        const val TAG = "EmailOtpDialogFragment"

        /**
         * Sets otpType and listener straight on the fields, not as arguments. Only otpType is
         * written to saved state, so an instance the system re-creates gets back its type but not
         * its listener.
         */
        fun newInstance(otpType: OtpType, listener: OnOtpResultListener): OtpLoginDialogFragment {
            return OtpLoginDialogFragment().also {
                it.otpType = otpType
                it.listener = listener
            }
        }

        /**
         * Uses the cached area code JSON only when the string is non-empty and parses to a
         * non-empty list; otherwise it uses the three built-in entries. Either way the list is
         * non-empty, so first() has an element. The entry whose region equals the session region's
         * countryCode is moved to index 0 and flagged selected. Example: defaults [HK, TW, MO]
         * with session region "TW" give firstIndex 1, which becomes [TW, HK, MO] with TW selected.
         */
        internal fun getAreaCodeInfoList(): ArrayList<AreaCodeInfo> {
            val areaCodeInfoList = LocalCacheManager.getAreaCodeInfoListJsonStr()?.takeIf(String::isNotEmpty)?.run {
                ArrayList(GsonUtils.json2List(this, Array<AreaCodeInfo>::class.java)).takeIf { it.isNotEmpty() }
            } ?: getDefaultAreaCodeInfo()
            val firstIndex = areaCodeInfoList.indexOfFirst {
                it.region == CurrentSessionDataManager.getInstance().curSessionRegionInfo?.countryCode
            }
            // A firstIndex of -1 (no match) or 0 (already first) leaves the order as it is.
            if (firstIndex > 0) {
                areaCodeInfoList.add(0, areaCodeInfoList.removeAt(firstIndex))
            }
            areaCodeInfoList.first().isSelected = true
            return areaCodeInfoList
        }

        private fun getDefaultAreaCodeInfo() = arrayListOf(
            AreaCodeInfo("HK", "香港地區", "852", "HK +852"),
            AreaCodeInfo("TW", "台灣地區", "886", "TW +886"),
            AreaCodeInfo("MO", "澳門地區", "853", "MO +853")
        )
    }

    /**
     * Gets success with the access token after a login, success with the bind status bean on a
     * BindProcessResult, or failure with CancelException when the close icon is tapped.
     */
    interface OnOtpResultListener {
        fun onResult(result: Result<Any?>)
    }

    override fun getLayoutResId(): Int = R.layout.dialog_otp_login

    /**
     * Overwritten by newInstance before onCreate runs, and by saved state inside onCreate.
     */
    private var otpType: OtpType = EmailOtpType.Login
    /**
     * Lazy, so the cache and session are read on first use. The same list instance goes to
     * PhoneAreaSelectorWindow, and the send and login paths take the area code from whichever
     * entry has isSelected set.
     */
    private val phoneAreaCodeInfoList: ArrayList<AreaCodeInfo> by lazy { getAreaCodeInfoList() }
    /**
     * Lazy so that the model is built with otpType after onCreate has restored it. Its first
     * access is the PageView tracking in initOtpType.
     */
    private val mViewModel by lazy { OtpViewModel(otpType) }

    private var listener: OnOtpResultListener? = null

    /**
     * Holds the view state subscription and is cleared in onDestroy.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys "otpType" and "unbind_extra_account" and the type strings must match
        // onSaveInstanceState and generateOtpTypeString. A missing or unknown string falls back to
        // EmailOtpType.Login, and a missing unbind account becomes "".
        savedInstanceState?.apply {
            otpType = when (getString("otpType")) {
                "PhoneBinding" -> PhoneOtpType.Binding
                "PhoneUnbinding" -> PhoneOtpType.Unbinding(getString("unbind_extra_account") ?: "")
                "PhoneLogin" -> PhoneOtpType.Login
                "EmailBinding" -> EmailOtpType.Binding
                "EmailUnbinding" -> EmailOtpType.Unbinding(getString("unbind_extra_account") ?: "")
                "EmailLogin" -> EmailOtpType.Login
                else -> EmailOtpType.Login
            }
        }
    }

    private var ivEtClear: ImageView? = null
    private var flContentContainer: FrameLayout? = null

    private var tvTitle: TextView? = null

    private var llUnbindAccountContainer: LinearLayout? = null
    private var tvSendToTitle: TextView? = null
    private var tvUnbindAccount: TextView? = null

    private var llAccountInput: LinearLayout? = null
    private var tvPhoneAreaCode: TextView? = null
    private var etAccountInput: EditText? = null
    private var tvAccountInputError: TextView? = null

    private var llCodeInput: LinearLayout? = null
    private var etCodeInput: EditText? = null
    private var tvCodeInputError: TextView? = null
    private var tvSendCode: TextView? = null

    private var tvLogIn: TextView? = null

    private var llProtocolContainer: LinearLayout? = null
    private var tvUserAgreementTitle: TextView? = null
    private var tvPrivacyPolicyTitle: TextView? = null

    private var tvBottomTips: TextView? = null

    private var phoneAreaSelectorWindow: PhoneAreaSelectorWindow? = null

    /**
     * Held so that a new countdown can cancel the running one, and so onDestroy can stop it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Views must be bound before initOtpType, because that method writes to them and, for
     * unbinding, requests a code straight away. The view state subscription is added last.
     */
    override fun initView(view: View) {
        // ADJUST_RESIZE lets the dialog window shrink when the keyboard opens, so the inputs stay
        // visible.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)

        flContentContainer = view.findViewById(R.id.fl_content_container)
        tvTitle = view.findViewById<TextView>(R.id.tv_title)?.also {
            // Auto-sizes the title between 10 and 14 dip in 1 dip steps, so long localized titles
            // fit on the line.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        }
        llUnbindAccountContainer = view.findViewById(R.id.ll_unbind_account_container)
        tvSendToTitle = view.findViewById<TextView>(R.id.tv_send_to_title)?.also {
            it.setText(getLocalizedString(CommonR.string.xdg_send_to))
        }
        tvUnbindAccount = view.findViewById(R.id.tv_unbind_account)
        llAccountInput = view.findViewById(R.id.ll_account_input)
        tvPhoneAreaCode = view.findViewById<TextView>(R.id.tv_phone_area_code)?.also {
            it.setOnClickListener(this)
        }
        etAccountInput = view.findViewById(R.id.et_account_input)
        tvAccountInputError = view.findViewById(R.id.tv_account_input_error)
        // Emptying the field sets off afterTextChanged, which then hides this clear icon.
        ivEtClear = view.findViewById<ImageView>(R.id.iv_et_clear).also {
            it.setOnClickListener { etAccountInput?.setText("") }
        }
        llCodeInput = view.findViewById(R.id.ll_code_input)
        etCodeInput = view.findViewById(R.id.et_code_input)
        tvCodeInputError = view.findViewById(R.id.tv_code_input_error)
        tvSendCode = view.findViewById<TextView>(R.id.tv_send_code)?.also {
            it.setOnClickListener(this)
        }
        tvLogIn = view.findViewById<TextView>(R.id.tv_log_in)?.also {
            it.setOnClickListener(this)
        }
        llProtocolContainer = view.findViewById(R.id.ll_protocol_container)
        tvUserAgreementTitle = view.findViewById<TextView>(R.id.tv_user_agreement_title)?.also {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 13, 1, TypedValue.COMPLEX_UNIT_DIP)
        }
        tvPrivacyPolicyTitle = view.findViewById<TextView>(R.id.tv_privacy_policy_title)?.also {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 13, 1, TypedValue.COMPLEX_UNIT_DIP)
        }
        tvBottomTips = view.findViewById(R.id.tv_bottom_tips)

        // The listener removes itself on the first layout pass, so the sizing runs only once.
        // Width is 296dp capped at screen width minus 40dp, and height is 288dp capped at screen
        // height minus 44dp. Example: at 3 px per dp on a 720px-wide screen, min(888, 720 - 120)
        // gives 600px.
        flContentContainer?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                flContentContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                // The `as` cast throws if the container's layout params are not
                // MarginLayoutParams.
                val params = flContentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                params.width = UIUtils.dp2px(296f).coerceAtMost(UIUtils.getScreenWidth().minus(UIUtils.dp2px(40f)))
                params.height =
                    UIUtils.dp2px(288f).coerceAtMost(UIUtils.getScreenHeight().minus(UIUtils.dp2px(44f)))
                flContentContainer?.layoutParams = params
            }
        })

        etCodeInput?.setHint(getLocalizedString(CommonR.string.xdg_enter_the_code))
        tvSendCode?.setText(getLocalizedString(CommonR.string.xdg_send_code))

        initOtpType()

        // Switches between the orange (focused) and grey borders only while no error text is
        // shown. This keeps the red error border until the text watcher clears the error text and
        // focus changes again.
        etAccountInput?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (tvAccountInputError?.text.isNullOrEmpty()) {
                llAccountInput?.setBackgroundResource(if (hasFocus)
                    R.drawable.xd_acc_shape_stroke_ff6600_1dp_rectangle
                else
                    R.drawable.xd_acc_shape_stroke_d2d7d9_1dp_rectangle
                )
            }
        }
        etAccountInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Non-empty text shows the clear icon and clears the error text. Empty text only hides
            // the icon and leaves any error text in place.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isNotEmpty() == true) {
                    ivEtClear?.visible()
                    tvAccountInputError?.text = ""
                } else {
                    ivEtClear?.gone()
                }
            }
        })

        etCodeInput?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (tvCodeInputError?.text.isNullOrEmpty()) {
                llCodeInput?.setBackgroundResource(if (hasFocus)
                    R.drawable.xd_acc_shape_stroke_ff6600_1dp_rectangle
                else
                    R.drawable.xd_acc_shape_stroke_d2d7d9_1dp_rectangle
                )
            }
        }
        etCodeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Unlike the account field, this one has no clear icon; typing only clears a shown
            // error text.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isNotEmpty() == true) {
                    tvCodeInputError?.text = ""
                }
            }
        })

        addViewStateObserver()
    }

    /**
     * observeOn(mainThread) is needed because every branch touches views, toasts or the fragment.
     * The subscription goes into the composite disposable so that onDestroy can release it.
     */
    private fun addViewStateObserver() {
        mViewModel.viewStateSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it) {
                    is OtpViewState.Loading -> {
                        if (it.isLoading) {
                            TDSToastManager.instance().showLoading(activity)
                        } else {
                            TDSToastManager.instance().dismiss()
                        }
                    }

                    is OtpViewState.ShowAccountErrorTips -> {
                        showAccountInputErrorTips(it.message)
                    }

                    is OtpViewState.ShowCodeErrorTips -> {
                        showCodeInputErrorTips(it.message)
                    }

                    is OtpViewState.ShowCountDownTimer -> {
                        ToastUtils.showShort(activity, getLocalizedString(CommonR.string.xdg_code_send_tips))
                        countDownResendButton(it.codeSendResult)
                    }

                    is OtpViewState.ShowRiskView -> {
                        mViewModel.trackEvent(OtpLogEvent.CaptchaPageView(it.captchaScene))
                        showRiskView(it.captchaScene)
                    }

                    is OtpViewState.ShowToastMessage -> {
                        ToastUtils.showShort(activity, it.message)
                    }

                    is OtpViewState.UnionLoginSuccess -> {
                        LoginLogger.getInstance().login2AuthorizeSuccess()
                        listener?.onResult(Result.success(it.accessToken))
                        dismissAllowingStateLoss()
                    }

                    is OtpViewState.BindProcessResult -> {
                        listener?.onResult(Result.success(it.bindStatusBean))
                        dismissAllowingStateLoss()
                    }

                    is OtpViewState.EmailConflictError -> {
                        ErrorHandler.handleAccountError(
                            activity,
                            it.networkError,
                            {},
                            { dismissAllowingStateLoss() }
                        )
                    }
                }
            }.run {
                disposable.add(this)
            }
    }

    /**
     * Each OtpType gets its own setup. Login types show the account input and the agreement links.
     * Binding types hide the agreements and show the customer service tip. Unbinding types hide
     * the account input, show the fixed account and request a code right away.
     */
    private fun initOtpType() {
        mViewModel.trackEvent(OtpLogEvent.PageView)

        when (otpType) {
            PhoneOtpType.Login -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_phone_login_title))
                tvPhoneAreaCode?.visible()
                // The first entry is the one getAreaCodeInfoList marked selected, so the label
                // matches what the send and login paths will use.
                tvPhoneAreaCode?.text = phoneAreaCodeInfoList.takeIf { it.isNotEmpty() }?.first()?.areaCodeName
                // Runs after the label is shown so that its end arrow is drawn at 16dp.
                setupPhoneAreaCodeArrowBounds()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_phone_input_hint))
                etAccountInput?.inputType = InputType.TYPE_CLASS_PHONE
                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_log_in))

                setupSubAgreement()

                tvBottomTips?.gone()

                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            PhoneOtpType.Binding -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_phone_bind_title))
                tvPhoneAreaCode?.text = phoneAreaCodeInfoList.takeIf { it.isNotEmpty() }?.first()?.areaCodeName
                tvPhoneAreaCode?.visible()
                setupPhoneAreaCodeArrowBounds()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_phone_input_hint))
                etAccountInput?.inputType = InputType.TYPE_CLASS_PHONE
                tvLogIn?.setText(getLocalizedString(CommonR.string.tds_bind))

                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.text = generateCustomerServiceTipsSpanned()

                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            is PhoneOtpType.Unbinding -> {
                // The cast is needed because otpType is a mutable property, so the `is` check does
                // not smart-cast it.
                val account = (otpType as PhoneOtpType.Unbinding).account

                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_enter_code_tips))
                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_verify))

                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.text = getLocalizedString(CommonR.string.xdg_unbind_bottom_tips)

                // Requests the code as soon as the dialog opens; the account only has to pass
                // validateAccount's non-empty check.
                requestSendOtpCode(account)

                llAccountInput?.gone()
                llUnbindAccountContainer?.visible()
                tvUnbindAccount?.text = account
            }

            EmailOtpType.Login -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_email_login_title))
                tvPhoneAreaCode?.gone()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_email_input_hint))
                etAccountInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_log_in))

                setupSubAgreement()

                tvBottomTips?.gone()

                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            EmailOtpType.Binding -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_email_bind_title))
                tvPhoneAreaCode?.gone()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_email_input_hint))
                etAccountInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                tvLogIn?.setText(getLocalizedString(CommonR.string.tds_bind))

                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.text = generateCustomerServiceTipsSpanned()

                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            is EmailOtpType.Unbinding -> {
                val account = (otpType as EmailOtpType.Unbinding).account

                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_enter_code_tips))
                tvPhoneAreaCode?.gone()
                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_verify))

                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.text = getLocalizedString(CommonR.string.xdg_unbind_bottom_tips)

                requestSendOtpCode(account)

                llAccountInput?.gone()
                llUnbindAccountContainer?.visible()
                tvUnbindAccount?.text = account
            }
        }
    }

    /**
     * Shown in childFragmentManager, so it is tied to this dialog. A failed result or an empty
     * string does nothing further. Unbinding resends for the stored account. Other types read the
     * account field when the captcha finishes, so they pick up anything typed meanwhile.
     */
    private fun showRiskView(captchaScene: String) {
        CaptchaDialogFragment.newInstance(captchaScene, object : CaptchaDialogFragment.ICaptchaResultListener {
            override fun onCaptchaResult(result: Result<String>) {
                // CaptchaSuccess is logged for any successful result, even one whose string turns
                // out empty and is then dropped.
                result.takeIf {
                    it.isSuccess
                }?.also {
                    mViewModel.trackEvent(OtpLogEvent.CaptchaSuccess(captchaScene))
                }?.getOrNull()?.takeIf {
                    it.isNotEmpty()
                }?.run {
                    when (otpType) {
                        is EmailOtpType.Unbinding -> {
                            requestSendOtpCode((otpType as EmailOtpType.Unbinding).account, this)
                        }

                        is PhoneOtpType.Unbinding -> {
                            requestSendOtpCode((otpType as PhoneOtpType.Unbinding).account, this)
                        }

                        else -> {
                            requestSendOtpCode(etAccountInput?.text?.toString() ?: "", this)
                        }
                    }
                }
            }
        }).show(childFragmentManager, "CaptchaDialogFragment")
    }

    /**
     * Index 2 of compoundDrawablesRelative is the end drawable. The safe call skips the resize
     * when no end drawable is set.
     */
    private fun setupPhoneAreaCodeArrowBounds() {
        val iconSize = UIUtils.dp2px(16f)
        tvPhoneAreaCode?.compoundDrawablesRelative?.get(2)?.setBounds(0, 0, iconSize, iconSize)
    }

    /**
     * Shows the red border and the error text. The text watchers clear the text later; the focus
     * listeners restore the border.
     */
    private fun showAccountInputErrorTips(message: String) {
        llAccountInput?.setBackgroundResource(R.drawable.xd_acc_shape_stroke_f64c4c_1dp_rectangle)
        tvAccountInputError?.text = message
    }

    private fun showCodeInputErrorTips(message: String) {
        llCodeInput?.setBackgroundResource(R.drawable.xd_acc_shape_stroke_f64c4c_1dp_rectangle)
        tvCodeInputError?.text = message
    }

    /**
     * Reads the agreement list from the cached server config, or uses a built-in pair when nothing
     * is cached. For each link it looks up the entry by type. A missing or empty URL falls back to
     * the built-in address. Each click logs its button type and opens the web view with the
     * localized title.
     */
    private fun setupSubAgreement() {
        llProtocolContainer?.visible()

        val agreements = LocalCacheManager.getServerAgreementConfigV2Cache()?.agreements ?: listOf(
            SubAgreement("terms-of-service", "https://terms.example/sdk-agreement-1.0.0.html"),
            SubAgreement("privacy-policy", "https://terms.example/sdk-privacy-1.0.0.html")
        )

        run {
            val title = getLocalizedString(CommonR.string.xdg_user_agreement)
            val url = agreements.find { it.type == "terms-of-service" }?.url?.takeIf { it.isNotEmpty() }
                ?: "https://terms.example/sdk-agreement-1.0.0.html"
            tvUserAgreementTitle?.also { titleView ->
                titleView.setText(title)
                titleView.setOnClickListener {
                    mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.UserAgreement))
                    XDWebViewActivity.launchActivity(activity, url, title)
                }
            }
        }

        run {
            val title = getLocalizedString(CommonR.string.xdg_privacy_policy)
            val url = agreements.find { it.type == "privacy-policy" }?.url?.takeIf { it.isNotEmpty() }
                ?: "https://terms.example/sdk-privacy-1.0.0.html"
            tvPrivacyPolicyTitle?.also { titleView ->
                titleView.setText(title)
                titleView.setOnClickListener {
                    mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.PrivacyPolicy))
                    XDWebViewActivity.launchActivity(activity, url, title)
                }
            }
        }
    }

    /**
     * Formats the tip with Locale.US around the localized customer service name, then makes the
     * first occurrence of the name bold and dark. Example: a pattern "Contact %s" with "Support"
     * gives "Contact Support", with start 8 and end 15.
     */
    private fun generateCustomerServiceTipsSpanned(): Spanned {
        val customerService = getLocalizedString(CommonR.string.xdg_customer_service)
        val text = String.format(
            Locale.US,
            getLocalizedString(CommonR.string.xdg_login_contact_customer_service_tips), customerService
        )
        val spannable: Spannable = SpannableString(text)
        if (text.contains(customerService)) {
            val start = text.indexOf(customerService)
            val end = start + customerService.length
            // Skips an empty name: contains("") is true and indexOf returns 0, so start equals
            // end. Any exception from setSpan is swallowed, and the text is returned without
            // styling.
            if (!(start < 0 || start >= end)) {
                try {
                    spannable.setSpan(
                        ForegroundColorSpan(
                            ResourcesCompat.getColor(
                                LifeUtil.getApp().resources, CommonR.color.xdg_color_111111, null
                            )
                        ),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
        return spannable
    }

    /**
     * The request is made only if the account is non-empty. Login and binding send the account as
     * typed, with the selected area code added for phone ("" if no entry is selected). Unbinding
     * sends a default-constructed param, so the account only serves the emptiness check. sig is
     * null except after a captcha.
     */
    private fun requestSendOtpCode(account: String, sig: String? = null) {
        if (validateAccount(account)) {
            // Login and Binding are compared by `==`, but Unbinding needs `is`, because each
            // Unbinding instance carries its own account.
            if (otpType == PhoneOtpType.Login || otpType == PhoneOtpType.Binding) {
                mViewModel.onAction(
                    OtpAction.SendCode(
                        PhoneLoginReqParam(
                            account = account,
                            areaCode = phoneAreaCodeInfoList.find { it.isSelected }?.areaCode ?: ""
                        ),
                        sig
                    )
                )
            } else if (otpType is PhoneOtpType.Unbinding) {
                mViewModel.onAction(OtpAction.SendCode4Unbind(PhoneLoginReqParam(), sig))
            } else if (otpType == EmailOtpType.Login || otpType == EmailOtpType.Binding) {
                mViewModel.onAction(OtpAction.SendCode(EmailLoginReqParam(account = account), sig))
            } else if (otpType is EmailOtpType.Unbinding) {
                mViewModel.onAction(OtpAction.SendCode4Unbind(EmailLoginReqParam(), sig))
            }
        }
    }

    /**
     * The non-short-circuit `and` runs both checks, so an empty account and an empty code show
     * their error tips together. The phone account is the selected area code, a space and the
     * field text; for example "852" and "91234567" give "852 91234567". Unbinding sends only the
     * entry type and the code.
     */
    private fun requestLogIn(account: String, code: String) {
        if (validateAccount(account) and validCodeInput(code)) {
            if (otpType == PhoneOtpType.Login) {
                val phoneAreaCode = phoneAreaCodeInfoList.find { it.isSelected }?.areaCode + " "
                mViewModel.onAction(OtpAction.LogIn(PhoneUnionToken(account = "$phoneAreaCode${etAccountInput?.text?.toString()}", code = etCodeInput?.text?.toString())))
            } else if (otpType == PhoneOtpType.Binding) {
                val phoneAreaCode = phoneAreaCodeInfoList.find { it.isSelected }?.areaCode + " "
                mViewModel.onAction(OtpAction.Bind(PhoneUnionToken(account = "$phoneAreaCode${etAccountInput?.text?.toString()}", code = etCodeInput?.text?.toString())))
            } else if (otpType is PhoneOtpType.Unbinding) {
                mViewModel.onAction(OtpAction.Unbind(UnbindTypeBean(LoginEntryType.PHONE.type, etCodeInput?.text?.toString())))
            } else if (otpType == EmailOtpType.Login) {
                mViewModel.onAction(OtpAction.LogIn(EmailUnionToken(account = etAccountInput?.text?.toString(), code = etCodeInput?.text?.toString())))
            } else if (otpType == EmailOtpType.Binding) {
                mViewModel.onAction(OtpAction.Bind(EmailUnionToken(account = etAccountInput?.text?.toString(), code = etCodeInput?.text?.toString())))
            } else if (otpType is EmailOtpType.Unbinding) {
                mViewModel.onAction(OtpAction.Unbind(UnbindTypeBean(LoginEntryType.EMAIL.type, etCodeInput?.text?.toString())))
            }
        }
    }

    /**
     * Checks only that the account is non-empty, with no format check. The message depends on
     * whether otpType is a phone or an email type.
     */
    private fun validateAccount(account: String): Boolean {
        if (account.isEmpty()) {
            showAccountInputErrorTips(
                if (otpType is PhoneOtpType) getLocalizedString(CommonR.string.xdg_phone_input_invalid_tips)
                else getLocalizedString(CommonR.string.xdg_email_input_invalid_tips)
            )
            return false
        }
        return true
    }

    private fun validCodeInput(code: String): Boolean {
        if (code.isEmpty()) {
            showCodeInputErrorTips(getLocalizedString(CommonR.string.xdg_code_input_invalid_tips))
            return false
        }
        return true
    }

    /**
     * Clears focus from both fields so their borders go back to the unfocused style, then hides
     * the IME through the container's insets controller. If that controller is null, the keyboard
     * is not hidden.
     */
    private fun hideSoftInput() {
        etAccountInput?.clearFocus()
        etCodeInput?.clearFocus()
        flContentContainer?.let {
            ViewCompat.getWindowInsetsController(it)
        }?.hide(WindowInsetsCompat.Type.ime())
    }

    /**
     * Disables the send button and cancels any earlier timer, so two countdowns never write to the
     * button. A resendTime of zero or less falls back to 60 seconds. The timer ticks once a
     * second, and onFinish turns the button back into an enabled retry.
     */
    private fun countDownResendButton(codeSendResult: CodeSendResult) {
        tvSendCode?.isEnabled = false
        countDownTimer?.cancel()
        val resendTime = codeSendResult.resendTime.takeIf { it > 0 } ?: 60
        countDownTimer = object : CountDownTimer(resendTime * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 29,400 ms left shows as "29 s".
                tvSendCode?.text = "${millisUntilFinished / 1000} s"
                tvSendCode?.setTextColor(resources.getColor(CommonR.color.xdg_color_cacaca))
            }

            override fun onFinish() {
                tvSendCode?.setText(getLocalizedString(CommonR.string.xdg_retry))
                tvSendCode?.isEnabled = true
                tvSendCode?.setTextColor(resources.getColorStateList(R.color.xd_acc_color_selector_send_text_press_status))
            }
        }.also {
            it.start()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Logs the cancel, reports CancelException to the listener, and closes.
            R.id.iv_close -> {
                LoginLogger.getInstance().login2AuthorizeFailed("Login canceled")
                listener?.onResult(Result.failure(LoginException.CancelException()))
                dismissAllowingStateLoss()
            }

            R.id.tv_phone_area_code -> {
                hideSoftInput()
                // Opens the selector only when there is more than one area code. The window is
                // created once and reused. A selection updates the label, and the window's focus
                // state drives the label's selected state.
                llAccountInput.takeIf { phoneAreaCodeInfoList.size > 1 }?.also { anchorView ->
                    if (phoneAreaSelectorWindow == null) {
                        phoneAreaSelectorWindow = PhoneAreaSelectorWindow(
                            activity,
                            anchorView,
                            phoneAreaCodeInfoList
                        ).apply {
                            setOnItemSelectedListener {
                                tvPhoneAreaCode?.text = it.areaCodeName
                            }
                            setOnFocusChangeListener { tvPhoneAreaCode?.isSelected = it }
                        }
                    }
                    phoneAreaSelectorWindow?.show()
                }
            }

            // Unbinding sends to the account fixed at creation; every other type sends to whatever
            // is in the account field.
            R.id.tv_send_code -> {
                mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.SendCode))
                hideSoftInput()
                if (otpType is PhoneOtpType.Unbinding) {
                    requestSendOtpCode((otpType as PhoneOtpType.Unbinding).account)
                } else if (otpType is EmailOtpType.Unbinding) {
                    requestSendOtpCode((otpType as EmailOtpType.Unbinding).account)
                } else {
                    requestSendOtpCode(etAccountInput?.text?.toString() ?: "")
                }
            }

            R.id.tv_log_in -> {
                mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.LogIn))
                hideSoftInput()

                // Chooses the account source the same way as the send button, so validateAccount
                // sees the stored account while unbinding.
                val account = when (otpType) {
                    is PhoneOtpType.Unbinding -> {
                        (otpType as PhoneOtpType.Unbinding).account
                    }

                    is EmailOtpType.Unbinding -> {
                        (otpType as EmailOtpType.Unbinding).account
                    }

                    else -> {
                        (etAccountInput?.text?.toString() ?: "")
                    }
                }

                requestLogIn(account, etCodeInput?.text?.toString() ?: "")
            }
        }
    }

    /**
     * Writes the type string and the unbind account, or "" for types without one. onCreate parses
     * both keys back.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString("otpType", generateOtpTypeString(otpType))
        outState?.putString(
            "unbind_extra_account", when (otpType) {
                is PhoneOtpType.Unbinding -> (otpType as PhoneOtpType.Unbinding).account
                is EmailOtpType.Unbinding -> (otpType as EmailOtpType.Unbinding).account
                else -> ""
            }
        )
    }

    /**
     * Cancels the timer so its callbacks stop touching views after destroy. It also clears the
     * view model and disposes the view state subscription.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        mViewModel.clear()
        disposable.clear()
    }

    /**
     * Returns the exact strings onCreate matches. Any OtpType outside these six cases throws
     * NoWhenBranchMatchedException.
     */
    private fun generateOtpTypeString(type: OtpType) = when {
        type == PhoneOtpType.Login -> "PhoneLogin"
        type == PhoneOtpType.Binding -> "PhoneBinding"
        type is PhoneOtpType.Unbinding -> "PhoneUnbinding"
        type == EmailOtpType.Login -> "EmailLogin"
        type == EmailOtpType.Binding -> "EmailBinding"
        type is EmailOtpType.Unbinding -> "EmailUnbinding"
        else -> throw NoWhenBranchMatchedException()
    }
}
