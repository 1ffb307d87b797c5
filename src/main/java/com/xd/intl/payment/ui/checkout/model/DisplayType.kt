package com.xd.intl.payment.ui.checkout.model

/**
 * How a CN payment method is paid: in its app, or by scanning a QR code.
 */
enum class DisplayType {
    WeChatPay,
    WeChatPayQr,
    Alipay,
    AlipayQr,
    CloudQuickPay,
}
