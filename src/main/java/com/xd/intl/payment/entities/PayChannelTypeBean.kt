/*
 * Describes one payment channel by its numeric channel type, name, optional sub-channel code and
 * payment type, and builds the three supported presets from a pay type string.
 */
package com.xd.intl.payment.entities

data class PayChannelTypeBean constructor(
    val channelType: Int,
    val channelName: String,
    val subChannelCode: String?,
    val paymentType: Int
) {

    companion object {

        @JvmStatic
        fun generateByPayType(payType: String): PayChannelTypeBean {
            return when (payType) {
                "CloudQuickPay" -> {
                    PayChannelTypeBean(
                        channelType = 21,
                        subChannelCode = null,
                        channelName = "CloudQuickPay",
                        paymentType = 3
                    )
                }

                "WeChatPay" -> {
                    PayChannelTypeBean(
                        channelType = 13,
                        subChannelCode = "wx_pub_qr",
                        channelName = "WeChatPay",
                        paymentType = 1
                    )
                }

                "Alipay" -> {
                    PayChannelTypeBean(
                        channelType = 13,
                        subChannelCode = "alipay_qr",
                        channelName = "Alipay",
                        paymentType = 1
                    )
                }

                else -> {
                    throw IllegalArgumentException("Unknown pay type: $payType")
                }
            }
        }

    }
}
