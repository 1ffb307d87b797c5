package com.xd.intl.payment.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * The purchase a successful payment reports to the game (for its purchase event): the order, the
 * product, the amount and currency, and the pay channel.
 */
data class XDGPurchaseEventParametersBean(
    val tradeNo: String?,
    val outTradeNo: String?,
    val productId: String?,
    val amount: Double,
    val currency: String?,
    val channelName: String?,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tradeNo)
        dest.writeString(outTradeNo)
        dest.writeString(productId)
        dest.writeDouble(amount)
        dest.writeString(currency)
        dest.writeString(channelName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<XDGPurchaseEventParametersBean> {
        override fun createFromParcel(source: Parcel) = XDGPurchaseEventParametersBean(
            source.readString(), source.readString(), source.readString(),
            source.readDouble(), source.readString(), source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<XDGPurchaseEventParametersBean>(size)
    }
}
