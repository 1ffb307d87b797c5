package com.xd.intl.account.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.xd.intl.common.widget.AbstractAlertDialog

/**
 * The second confirmation of a destructive account action: a title, the consequences, the action
 * named once more in bold, a left (cancel) and a right (confirm) button.
 */
class AccountConfirmDialog : AbstractAlertDialog() {
    companion object {
        const val TAG = "AccountConfirmDialog"

        @JvmStatic
        fun newInstance(
            title: String?, content: String?, leftText: String?, actionText: String?, rightText: String?,
            callback: AlertClickCallback?
        ): AccountConfirmDialog = AccountConfirmDialog().apply {
            this.title = title
            this.content = content
            this.leftText = leftText
            this.actionText = actionText
            this.rightText = rightText
            setAlertClickCallback(callback)
        }
    }

    private var title: String? = null
    private var content: String? = null
    private var leftText: String? = null
    private var actionText: String? = null
    private var rightText: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        accountDialogCard(inflater.context, title, content, actionText ?: "", leftText, rightText,
            { answerCancel() }, { answerSure() })
}
