package com.xd.intl.account.entity

/**
 * The texts of the 40311 answer (the account is in its deletion cooling-off period): the dialog's
 * title and content and its two buttons.
 */
data class CancellationCoolingOffPeriodTips(
    val title: String? = null,
    val content: String? = null,
    val negativeButton: String? = null,
    val positiveButton: String? = null
)
