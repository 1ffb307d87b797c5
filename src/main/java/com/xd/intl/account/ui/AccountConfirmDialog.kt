package com.xd.intl.account.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.intl.common.utils.Res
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = Res.dip2px(context, 20f)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
        }
        root.addView(TextView(context).apply {
            id = android.R.id.title
            text = title
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
        })
        root.addView(TextView(context).apply {
            id = android.R.id.message
            text = content
            textSize = 14f
            setPadding(0, pad / 2, 0, pad / 2)
        })
        root.addView(TextView(context).apply {
            id = android.R.id.summary
            text = actionText
            setTypeface(typeface, Typeface.BOLD)
        })
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(context).apply {
            id = android.R.id.button2
            text = leftText
            setOnClickListener { answerCancel() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(Button(context).apply {
            id = android.R.id.button1
            text = rightText
            setOnClickListener { answerSure() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons)
        return root
    }
}
