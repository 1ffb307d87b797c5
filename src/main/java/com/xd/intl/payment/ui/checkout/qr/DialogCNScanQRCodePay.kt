/*
 * Shows a scan-to-pay QR code dialog for one order, taking its logo, title, QR image and timings
 * from a ScanQRCodePayInfo in the arguments, then waits for the order to settle. Two Rx streams
 * share one CompositeDisposable: a periodic order-status query and a one-shot expiry timer. A
 * successful status reports success through the callback and dismisses. A failure, a cancel or the
 * timer firing shows the expired tip and clears both streams. The window and content sizes are
 * recomputed from the orientation at setup and on every configuration change, and the close button
 * is re-anchored to match.
 */
package com.xd.intl.payment.ui.checkout.qr

import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.payment.api.PaymentApi
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.OrderStatusData
import com.xd.intl.payment.entities.ScanQRCodePayInfo
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean
import com.xd.intl.payment.utils.QRCodeUtils
import com.xd.intl.payment.wallet.XDGPaymentResult

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

class DialogCNScanQRCodePay : BaseDialogFragment() {

    /**
     * Set only by newInstance; every use goes through ?., so with a null callback the dialog still
     * runs but reports nothing.
     */
    private var callback: com.xd.intl.payment.callback.XDGPaymentCallback<kotlin.Any>? = null
    private var ivClose: android.widget.ImageView? = null
    private var llContentContainer: android.widget.LinearLayout? = null
    private var llTitleContainer: android.widget.LinearLayout? = null
    private var ivPayQrCode: android.widget.ImageView? = null
    private var llOrderExpiredTips: android.widget.LinearLayout? = null
    /**
     * Read from the arguments in initView and passed out only with the success result.
     */
    private var purchaseEventParametersBean: com.xd.intl.payment.entities.XDGPurchaseEventParametersBean? = null

    /**
     * Used as both width and height of the generated QR bitmap; lazy because resources can only be
     * read once the fragment is attached.
     */
    private val qrCodeBitmapSize by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_134dp) }
    /**
     * The landscape width is fixed, and adapterDialogHeight clamps the landscape height to the
     * screen height minus SPACE_SIZE_FOR_SCREEN.
     */
    private val LANDSCAPE_WID by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_402dp) }
    private val LANDSCAPE_HEI by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_256dp) }

    /**
     * In portrait the width is the clamped side and the height stays fixed.
     */
    private val PORTRAIT_WID by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_343dp) }
    private val PORTRAIT_HEI by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_156dp) }

    private val SPACE_SIZE_FOR_SCREEN by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_40dp) }

    private val PORTRAIT_TITLE_PADDING_TOP by lazy { resources.getDimensionPixelOffset(com.xd.intl.payment.R.dimen.dimen_48dp) }

    /**
     * Holds both the polling stream and the expiry timer, so one clear() stops both.
     */
    private val compositeDisposable by lazy { io.reactivex.disposables.CompositeDisposable() }

    override fun getLayoutResId() = com.xd.intl.payment.R.layout.dialog_cn_scan_qr_code_pay

    /**
     * Reports code 1 "user cancel", the same result as the close button, before super closes the
     * dialog.
     */
    override fun onDialogBackPressed() {
        callback?.onPaymentCallbackReal(XDGPaymentResult(1, "user cancel"), null)
        super.onDialogBackPressed()
    }

    override fun setupDialogSize(width: Int, height: Int) {
        // The passed width and height are ignored. If llContentContainer is not bound yet,
        // adapterDialogHeight only computes the height.
        super.setupDialogSize(android.view.ViewGroup.LayoutParams.MATCH_PARENT, adapterDialogHeight(android.content.res.Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation))
    }

    /**
     * Everything driven by the order runs only when the arguments hold a ScanQRCodePayInfo.
     * Without one there is no QR code, no polling and no timer, but sizing and logging still run.
     */
    override fun initView(view: android.view.View) {
        ivClose = view.findViewById(com.xd.intl.payment.R.id.iv_close)
        llContentContainer = view.findViewById(com.xd.intl.payment.R.id.ll_content_container)
        llTitleContainer = view.findViewById(com.xd.intl.payment.R.id.ll_title_container)
        ivPayQrCode = view.findViewById(com.xd.intl.payment.R.id.iv_pay_qr_code)
        llOrderExpiredTips = view.findViewById(com.xd.intl.payment.R.id.ll_order_expired_tips)
        val ivPayChannelLogo = view.findViewById<android.widget.ImageView>(com.xd.intl.payment.R.id.iv_pay_channel_logo)
        val tvOpenScanPayTitle = view.findViewById<android.widget.TextView>(com.xd.intl.payment.R.id.tv_open_scan_pay_title)

        ivClose?.setOnClickListener {
            callback?.onPaymentCallbackReal(XDGPaymentResult(1, "user cancel"), null)
            dismissAllowingStateLoss()
        }
        (arguments?.getSerializable("info") as? ScanQRCodePayInfo)?.let {
            // Exact string match; any other payType, null included, gets the icon_wxpay logo.
            when (it.payType) {
                "Alipay" -> {
                    ivPayChannelLogo.setImageResource(com.xd.intl.payment.R.drawable.icon_alipay)
                }
                "CloudQuickPay" -> {
                    ivPayChannelLogo.setImageResource(com.xd.intl.payment.R.drawable.icon_union_pay)
                }
                else -> {
                    ivPayChannelLogo.setImageResource(com.xd.intl.payment.R.drawable.icon_wxpay)
                }
            }

            tvOpenScanPayTitle.text = getOpenScanPayTitleText(it)

            // When generateQRCode4CNPay returns null, the image view keeps whatever the layout
            // gave it.
            QRCodeUtils.generateQRCode4CNPay(it.payUrl, qrCodeBitmapSize, qrCodeBitmapSize)?.let { bm ->
                ivPayQrCode?.setImageBitmap(bm)
            }

            // A null or non-positive value falls back to 5 seconds, so 0 gives 5 while 3 stays 3.
            val pollingTime = if (it.pollingTime == null || it.pollingTime <= 0) {
                DEFAULT_POLLING_TIME_SECONDS
            } else {
                it.pollingTime
            }
            // Polling and the expiry timer run at the same time. Whichever stream first reaches
            // orderInvalid stops both.
            startQueryScanQRCodePayOrderStatusPolling(pollingTime, it.tradeNo)

            val timeExpire = if (it.timeExpire == null || it.timeExpire <= 0) 0L else it.timeExpire
            val nowTime = if (it.nowTime == null || it.nowTime <= 0) 0L else it.nowTime
            val orderExpiredTime = if (nowTime > 0) timeExpire - nowTime else 0L
            // A missing or past expiry, or a missing current time, falls back to 180000, which the
            // timer reads as milliseconds, so three minutes. Example: timeExpire 1000500 and
            // nowTime 1000000 give a 500 ms countdown.
            val actualExpiredTime = if (orderExpiredTime <= 0) DEFAULT_ORDER_EXPIRED_TIME_MILLIS else orderExpiredTime
            startOrderExpiredCountDown(actualExpiredTime)
        }

        // The success branch of the polling stream reads this field later, when a status arrives.
        purchaseEventParametersBean = arguments?.getParcelable("purchaseEventParametersBean")

        // Applies the orientation layout now that the views are bound, including the close-button
        // rules that setupDialogSize does not touch.
        updateDialogSizeByOrientation(Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation)

        PaymentLogger.getInstance().callPaymentPage()
    }

    /**
     * With a positive amount, the amount and a pay name chosen by payType are formatted into the
     * title. The first occurrence of the amount text is then coloured and set to 16dp. Otherwise a
     * fixed title without the amount is returned, using the same payType mapping.
     */
    private fun getOpenScanPayTitleText(scanQRCodePayInfo: ScanQRCodePayInfo): CharSequence {
        if (scanQRCodePayInfo.amount > 0) {
            val amountStr = scanQRCodePayInfo.amount.toString()
            val payName = when (scanQRCodePayInfo.payType) {
                "Alipay" -> "支付宝"
                "CloudQuickPay" -> "银联云闪付"
                else -> "微信"
            }
            val content = String.format(Locale.CHINA, "支付金额%s元，打开%s扫一扫完成支付", amountStr, payName)
            val titleText = SpannableString(content)
            val amountIndexStart = content.indexOf(amountStr)
            val amountIndexEnd = amountIndexStart + amountStr.length
            // The format inserts amountStr, so it is normally found. The check keeps setSpan away
            // from an index of -1 and from an empty range.
            if (amountIndexStart >= 0 && amountIndexStart < amountIndexEnd) {
                titleText.setSpan(ForegroundColorSpan(resources.getColor(com.xd.intl.common.R.color.color_222222)), amountIndexStart, amountIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                titleText.setSpan(AbsoluteSizeSpan(UIUtils.dp2px(16f)), amountIndexStart, amountIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return titleText
        } else {
            return when (scanQRCodePayInfo.payType) {
                "Alipay" -> "打开支付宝扫一扫完成支付"
                "CloudQuickPay" -> "打开银联云闪付扫一扫完成支付"
                else -> "打开微信扫一扫完成支付"
            }
        }
    }

    /**
     * flatMap does not cancel earlier queries, so a query slower than the period can overlap the
     * next one. tradeNo is passed on to the API unchanged, null included.
     */
    private fun startQueryScanQRCodePayOrderStatusPolling(pollingTime: Int, tradeNo: String?) {
        // The interval's first tick comes after one full period, so the first status query waits
        // pollingTime seconds, e.g. 5 s by default. A failed query is only printed, and polling
        // goes on.
        val disposable = Observable.interval(pollingTime.toLong(), pollingTime.toLong(), TimeUnit.SECONDS)
            .flatMap {
                PaymentApi.queryOrderStatus(tradeNo).doOnError { it.printStackTrace() }
                    .onErrorResumeNext(Observable.empty())
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data: OrderStatusData ->
                when {
                    // Dismissing removes the fragment, and its onDestroy clears both streams, so
                    // no further query result is handled.
                    data.isSuccess() -> {
                        callback?.onPaymentCallbackReal(
                            XDGPaymentResult(0, "pay success"),
                            purchaseEventParametersBean
                        )
                        dismissAllowingStateLoss()
                    }
                    // No callback is sent here. The tip is shown and the streams stop, and closing
                    // afterwards reports "user cancel". Statuses that are neither success, failure
                    // nor cancel are ignored, and polling continues.
                    data.isFailure() || data.isCancel() -> {
                        orderInvalid()
                    }
                }
            }, { it.printStackTrace() })
        compositeDisposable.add(disposable)
    }

    private fun startOrderExpiredCountDown(orderExpiredTime: Long) {
        // Fires once after the given milliseconds. Observable.timer emits on RxJava's computation
        // scheduler by default, and observeOn moves orderInvalid, which touches views, to the main
        // thread.
        val disposable = Observable.timer(orderExpiredTime, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                orderInvalid()
            }
        compositeDisposable.add(disposable)
    }

    private fun stopPolling() {
        // clear() disposes the current streams but leaves the container usable; nothing here
        // starts them again.
        compositeDisposable.clear()
    }

    /**
     * Reached from either stream. It shows the expired tip and stops both, so the other stream
     * cannot act afterwards.
     */
    private fun orderInvalid() {
        llOrderExpiredTips?.visibility = View.VISIBLE
        stopPolling()
    }

    /**
     * Android calls this only when the host handles the change itself rather than being recreated.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        updateDialogSizeByOrientation(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)
    }

    /**
     * Stopping here keeps late emissions from calling back or dismissing after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopPolling()
    }

    private fun updateDialogSizeByOrientation(isLandscape: Boolean) {
        // 屏幕方向发生变化，更新dialog的大小
        dialog?.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            adapterDialogHeight(isLandscape)
        )

        // 根据横竖屏，更新右上角关闭按钮到弹窗的相对位置
        val ivCloseLayoutParams = ivClose?.layoutParams
        // Each orientation first removes the other orientation's pair of rules; otherwise both
        // pairs would stay and conflict. In landscape the button sits beside the container's top
        // edge, in portrait above its end edge. Rules are changed only when the params are
        // RelativeLayout params.
        if (ivCloseLayoutParams is android.widget.RelativeLayout.LayoutParams) {
            if (isLandscape) {
                ivCloseLayoutParams.removeRule(android.widget.RelativeLayout.ALIGN_END)
                ivCloseLayoutParams.removeRule(android.widget.RelativeLayout.ABOVE)
                // If the container is not bound, the old rules are still removed but no new anchor
                // is added.
                llContentContainer?.id?.let {
                    ivCloseLayoutParams.addRule(android.widget.RelativeLayout.ALIGN_TOP, it)
                    ivCloseLayoutParams.addRule(android.widget.RelativeLayout.END_OF, it)
                }
            } else {
                ivCloseLayoutParams.removeRule(android.widget.RelativeLayout.ALIGN_TOP)
                ivCloseLayoutParams.removeRule(android.widget.RelativeLayout.END_OF)
                llContentContainer?.id?.let {
                    ivCloseLayoutParams.addRule(android.widget.RelativeLayout.ALIGN_END, it)
                    ivCloseLayoutParams.addRule(android.widget.RelativeLayout.ABOVE, it)
                }
            }
        }

        // Only portrait gets top padding on the title; landscape resets it to zero.
        llTitleContainer?.setPadding(0, if (isLandscape) 0 else PORTRAIT_TITLE_PADDING_TOP, 0, 0)
    }

    /**
     * Returns the window height and also resizes llContentContainer as a side effect. Example at
     * density 3: 256dp is 768 px and 40dp is 120 px, so on a screen 700 px high the landscape
     * height is min(768, 580) = 580.
     */
    private fun adapterDialogHeight(isLandscape: Boolean): Int {
        if (isLandscape) {
            // 横屏
            val contentWid = LANDSCAPE_WID
            val contentHei = LANDSCAPE_HEI.coerceAtMost(UIUtils.getScreenHeight() - SPACE_SIZE_FOR_SCREEN)
            llContentContainer?.let {
                val contentLP = it.layoutParams
                (it.layoutParams)?.width = contentWid;
                (it.layoutParams)?.height = contentHei;
                // The width and height writes change the same params object; assigning it back
                // makes the view take the new size.
                it.layoutParams = contentLP
            }

            return contentHei
        } else {
            // 竖屏
            val contentWid = PORTRAIT_WID.coerceAtMost(UIUtils.getScreenWidth() - SPACE_SIZE_FOR_SCREEN)
            val contentHei = PORTRAIT_HEI
            llContentContainer?.let {
                val contentLP = it.layoutParams
                (it.layoutParams)?.width = contentWid;
                (it.layoutParams)?.height = contentHei;
                it.layoutParams = contentLP
            }

            // In portrait the close button sits above the container, and the window is 80dp taller
            // than the container. In landscape the button sits beside it, and the window height
            // equals the content height.
            return contentHei + UIUtils.dp2px(80f)
        }
    }

    companion object {
        const val TAG = "DialogCNScanQRCodePay"
        /**
         * Used when pollingTime is missing or not positive.
         */
        private const val DEFAULT_POLLING_TIME_SECONDS = 5
        private const val DEFAULT_ORDER_EXPIRED_TIME_MILLIS = 3L * 60 * 1000 // 默认3分钟有效期

        @JvmStatic
        fun newInstance(info: ScanQRCodePayInfo, purchaseEventParametersBean: XDGPurchaseEventParametersBean, callback: XDGPaymentCallback<Any>?): DialogCNScanQRCodePay {
            val dialog = DialogCNScanQRCodePay()
            val bundle = Bundle()
            bundle.putSerializable("info", info)
            bundle.putParcelable("purchaseEventParametersBean", purchaseEventParametersBean)
            dialog.arguments = bundle
            dialog.callback = callback

            return dialog
        }
    }
}
