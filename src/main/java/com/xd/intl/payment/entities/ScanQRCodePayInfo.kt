package com.xd.intl.payment.entities

import java.io.Serializable

/**
 * What the QR code pay dialog shows: the pay type ("WeChatPay", "Alipay", "CloudQuickPay"), the
 * content of the code, the order and its amount in yuan, the status polling interval in seconds and
 * the order's expiry and the server's time, in milliseconds.
 */
data class ScanQRCodePayInfo(
    val payType: String,
    val payUrl: String?,
    val tradeNo: String?,
    val amount: Double,
    val pollingTime: Int?,
    val timeExpire: Long?,
    val nowTime: Long?,
) : Serializable
