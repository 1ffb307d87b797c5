package com.xd.intl.payment.ui.checkout.model

import androidx.annotation.DrawableRes

/**
 * Checkout display data for one payment method; useQrCode marks a scan-to-pay flow instead of an
 * in-app one.
 */
data class PaymentMethodDisplayInfo(
    val displayName: String,
    @DrawableRes val icon: Int,
    val displayType: DisplayType,
    val useQrCode: Boolean = false,
    val isRecommend: Boolean = false,
)
