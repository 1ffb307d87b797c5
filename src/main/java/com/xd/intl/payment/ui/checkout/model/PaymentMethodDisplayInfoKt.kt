/*
 * Turns a payment channel config into the name, icon and display type shown at checkout. Channel
 * types 3, 4 and 21 are supported. Each one picks an in-app flow or a QR-code flow depending on
 * whether its app is installed on the device.
 */
@file:JvmName("PaymentMethodDisplayInfoKt")

package com.xd.intl.payment.ui.checkout.model

import android.content.Context

import com.xd.intl.common.entities.PaymentMethodConfig
import com.xd.intl.common.utils.AppUtils
import com.xd.intl.common.utils.WeChatUtils
import com.xd.intl.payment.R
import com.xd.intl.payment.utils.AlipayApiHelper

/**
 * Installation is checked on every call, so the result can change between calls. Every branch
 * passes isRecommend through from the config. Any other channelType throws
 * IllegalArgumentException instead of returning a value.
 */
fun PaymentMethodConfig.map2DisplayInfo(context: Context): PaymentMethodDisplayInfo = when (channelType) {

    // 微信, 如果没安装微信App, 则使用扫码
    3 -> {
        // If WeChat is installed, useQrCode is false; otherwise the scan variant is returned with
        // useQrCode true.
        if (WeChatUtils.isWeChatAppInstalled(context)) {
            PaymentMethodDisplayInfo(
                displayName = "微信支付",
                icon = R.drawable.icon_wxpay,
                displayType = DisplayType.WeChatPay,
                useQrCode = false,
                isRecommend = isRecommend,
            )
        } else {
            PaymentMethodDisplayInfo(
                displayName = "微信扫码",
                icon = R.drawable.icon_wechat_scan,
                displayType = DisplayType.WeChatPayQr,
                useQrCode = true,
                isRecommend = isRecommend,
            )
        }
    }

    // 支付宝, 如果没安装支付宝App, 则使用扫码
    4 -> {
        // Same rule as WeChat, but the check goes through AlipayApiHelper instead.
        if (AlipayApiHelper.isAlipayInstalledNative(context)) {
            PaymentMethodDisplayInfo(
                displayName = "支付宝",
                icon = R.drawable.icon_alipay,
                displayType = DisplayType.Alipay,
                useQrCode = false,
                isRecommend = isRecommend,
            )
        } else {
            PaymentMethodDisplayInfo(
                displayName = "支付宝扫码",
                icon = R.drawable.icon_alipay_scan,
                displayType = DisplayType.AlipayQr,
                useQrCode = true,
                isRecommend = isRecommend,
            )
        }
    }

    // 银联云闪付, 如果没安装云闪付App, 则使用扫码
    21 ->
        PaymentMethodDisplayInfo(
            displayName = "银联云闪付",
            icon = R.drawable.icon_union_pay,
            displayType = DisplayType.CloudQuickPay,
            useQrCode = !AppUtils.checkApkExist(context, "com.unionpay"),
            isRecommend = isRecommend,
        )

    else -> throw IllegalArgumentException("Unsupported channel type: $channelType")
}
