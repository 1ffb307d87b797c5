package com.xd.intl.payment.entities

/**
 * The state of one order on the server: 0 not paid yet, 1 paid, 2 failed, 3 cancelled.
 */
data class OrderStatusData(
    val tradeNo: String? = null,
    val status: Int = STATUS_UNPAID,
) {
    fun isSuccess() = status == STATUS_PAID

    fun isFailure() = status == STATUS_FAILED

    fun isCancel() = status == STATUS_CANCELLED

    companion object {
        const val STATUS_UNPAID = 0
        const val STATUS_PAID = 1
        const val STATUS_FAILED = 2
        const val STATUS_CANCELLED = 3
    }
}
