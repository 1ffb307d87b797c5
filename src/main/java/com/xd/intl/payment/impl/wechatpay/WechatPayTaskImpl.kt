/*
 * Starts a WeChat Pay payment from a URL-encoded order string and reports the outcome through the
 * caller's payment callback. goRealPay first checks the configured app id and the order string. It
 * then binds a receiver to the WXPayEntryActivity broadcast channel, creates and registers the
 * WeChat API object once, and sends the PayReq built by parseOrderInfoStr. Failures found here are
 * reported at once: missing input, WeChat not installed, sendReq not returning true, or a thrown
 * error. The final result comes later, when the entry activity broadcasts an action id that the
 * receiver turns into an XDGPaymentResult, so the receiver is set up before sendReq.
 */
package com.xd.intl.payment.impl.wechatpay

import android.app.Activity

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult

import java.net.URLDecoder

class WechatPayTaskImpl : AbsPayTask() {

    override fun getPayChannelName(): String {
        return "WeChatPay"
    }

    override fun getPayChannelType(): Int = 3

    /**
     * Kept on the task instance, so later payments reuse the object created and registered by the
     * first call, even when they pass a different activity.
     */
    private var wxApi: IWXAPI? = null

    override fun goRealPay(
        activity: Activity,
        orderInfoStr: String?,
        paymentCallback: XDGPaymentCallback<Any?>?,
    ) {
        val xdConfig = XDConfigManager.getInstance().xdConfig
        val wxAppId = xdConfig?.weChatConfig?.appId
        // Every failure uses result code -1. A null callback means the failure is not reported
        // anywhere.
        if (wxAppId.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(
                    -1,
                    "the wx_app_id is null or empty, please check your XDConfig.json file"
                ),
                purchaseEventParametersBean
            )
            return
        }
        if (orderInfoStr.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(
                    -1,
                    "made a exception while start WechatPay, the orderInfoStr is null or empty"
                ),
                purchaseEventParametersBean
            )
            return
        }
        val manager: SimpleLocalBroadcastManager =
            SimpleLocalBroadcastManager.getBroadCastManager(WXPayEntryActivity.WX_BROAD_CAST_NAME)
        // The earlier receiver on this channel is removed first, and one bound to this call's
        // paymentCallback is registered next, so results go to the current caller.
        manager.unRegisterReceiver()
        manager.registerReceiver { actionId, data ->
            var msg: String? = ""
            try {
                // msg starts as "", but the as? cast yields null when "msg" is missing or is not a
                // String. A failure without errStr is therefore reported with a null message.
                msg = data["msg"] as? String
            } catch (e: Exception) {
                XDLogger.e(e.message)
            }
            // For example, a broadcast of -2 gives XDGPaymentResult(1, "user cancel"), and -1
            // gives XDGPaymentResult(-1, msg).
            when (actionId) {
                WXPayEntryActivity.RESULT_ACTION_SUCCESS -> {
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(0, null),
                        purchaseEventParametersBean
                    )
                }
                WXPayEntryActivity.RESULT_ACTION_CANCEL -> {
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(1, "user cancel"),
                        purchaseEventParametersBean
                    )
                }
                else -> {
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(
                            -1, msg
                        ), purchaseEventParametersBean
                    )
                }
            }
        }

        try {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(activity, wxAppId, true)
                wxApi?.registerApp(wxAppId)
            }
            // Comparing with false means a null wxApi does not count as not installed. It reaches
            // sendReq, whose null result then fails the check below and is reported as a send
            // failure.
            if (wxApi?.isWXAppInstalled == false) {
                paymentCallback?.onPaymentCallbackReal(
                    XDGPaymentResult(
                        -1,
                        "WeChat not installed"
                    ), purchaseEventParametersBean
                )
                return
            }
            val res = wxApi?.sendReq(parseOrderInfoStr(orderInfoStr))
            // A true result reports nothing here. The outcome arrives later through the receiver
            // registered above.
            if (res != true) {
                paymentCallback?.onPaymentCallbackReal(
                    XDGPaymentResult(
                        -1,
                        "WechatPay send request return false"
                    ), purchaseEventParametersBean
                )
            }
        } catch (ex: Throwable) {
            // Catching Throwable also covers errors thrown while creating the API object or
            // sending the request, and reports them with their message.
            XDLogger.e("wxApi sendReq fail: " + ex.message)
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(-1, ex.message),
                purchaseEventParametersBean
            )
        }
    }

    /**
     * Parses each "&" pair into a decoded map, then copies the seven lower-case keys into the
     * PayReq. A missing key leaves its field null, and a partly parsed request is still returned
     * for sendReq to handle.
     */
    private fun parseOrderInfoStr(orderInfoStr: String): PayReq {
        val request =  PayReq()
        // orderInfoStr is a URL-encoded "key=value&key=value" query string
        val orderMap = HashMap<String, Any?>()
        // Splitting happens before decoding, so encoded separators survive. For example,
        // "appid=wx1&prepayid=p%3D1" gives appid "wx1" and prepayid "p=1".
        val pairs = orderInfoStr.split("&")
        for (pair in pairs) {
            try {
                // A pair without "=" throws on index 1 and is only logged, so the remaining pairs
                // still parse. Text after a second raw "=" in a pair is not kept.
                val keyValue = pair.split("=")
                val key = URLDecoder.decode(keyValue[0], "UTF-8")
                val value = URLDecoder.decode(keyValue[1], "UTF-8")
                // For a duplicate key, the later pair's value wins.
                orderMap[key] = value
            } catch (ex: Exception) {
                XDLogger.e("parseOrderInfoStr error: " + ex.message)
            }
        }
        try {
            request.appId = orderMap["appid"] as? String
            request.partnerId = orderMap["partnerid"] as? String
            request.prepayId = orderMap["prepayid"] as? String
            request.packageValue = orderMap["package"] as? String
            request.nonceStr = orderMap["noncestr"] as? String
            request.timeStamp = orderMap["timestamp"] as? String
            request.sign = orderMap["sign"] as? String
            // The full request, including sign, is logged only when debug logging is enabled.
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d(
                    "payreq params: appId=" + request.appId + ", partnerId=" + request.partnerId
                            + ", prepayId=" + request.prepayId + ", packageValue=" + request.packageValue
                            + ", nonceStr=" + request.nonceStr + ", timeStamp=" + request.timeStamp
                            + ", sign=" + request.sign
                )
            }
        } catch (e: Exception) {
            XDLogger.e("parseOrderInfoStr generate request error: " + e.message)
        }
        return request
    }
}
