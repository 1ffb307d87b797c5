/*
 * Builds account notice dialogs and the card view that account dialogs share. newInstance stores
 * the title, message and button labels on a new dialog, and onCreateView passes them to
 * accountDialogCard, which lays out a white vertical card. A null or empty cancel label leaves out
 * the cancel button and makes the dialog non-cancelable, so the confirm button is the only way to
 * answer. Each button calls the base dialog's answerCancel or answerSure.
 */
package com.xd.intl.account.ui

import android.content.Context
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
 * An account notice: a title, a (styled) message, a confirm button and, when it has a label, a
 * cancel button.
 */
class AccountSimpleContentDialog : AbstractAlertDialog() {
    companion object {
        const val TAG = "AccountSimpleContentDialog"

        @JvmStatic
        fun newInstance(
            dialogTitle: String?,
            dialogMessage: CharSequence?,
            cancelBtnTxt: String?,
            sureBtnTxt: String?,
            callback: AlertClickCallback?
        ): AccountSimpleContentDialog = AccountSimpleContentDialog().apply {
            title = dialogTitle
            message = dialogMessage
            cancelText = cancelBtnTxt
            sureText = sureBtnTxt
            setAlertClickCallback(callback)
            // A notice without a cancel button answers only by its confirm button, not by back.
            isCancelable = !cancelBtnTxt.isNullOrEmpty()
        }
    }

    private var title: String? = null
    private var message: CharSequence? = null
    private var cancelText: String? = null
    private var sureText: String? = null

    /**
     * No bold line is passed, so the card has no third row. onCancel is null exactly when the
     * cancel label is null or empty, which matches the isCancelable choice made in newInstance.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        accountDialogCard(inflater.context, title, message, null, cancelText, sureText,
            if (cancelText.isNullOrEmpty()) null else ({ answerCancel() }), { answerSure() })
}

/**
 * The account dialogs' card: a title, a message, an optional line in bold, then a cancel button
 * when onCancel is given and a confirm button.
 */
internal fun accountDialogCard(
    context: Context, title: String?, message: CharSequence?, boldLine: String?,
    cancelText: String?, sureText: String?, onCancel: (() -> Unit)?, onSure: () -> Unit
): View {
    // One 20dp padding, converted to pixels, is used for all four sides of the card. Half of it
    // goes above and below the message.
    val pad = Res.dip2px(context, 20f)
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(Color.WHITE)
    }
    root.addView(TextView(context).apply {
        // The parts of the card take fixed framework ids: title, message, summary, and button1 for
        // confirm or button2 for cancel.
        id = android.R.id.title
        text = title
        textSize = 16f
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
    })
    root.addView(TextView(context).apply {
        id = android.R.id.message
        text = message
        textSize = 14f
        setPadding(0, pad / 2, 0, pad / 2)
    })
    if (boldLine != null) {
        root.addView(TextView(context).apply {
            id = android.R.id.summary
            text = boldLine
            // Passing the view's current typeface keeps its font family and only makes it bold.
            setTypeface(typeface, Typeface.BOLD)
        })
    }
    val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    // The cancel button is added only when there is a callback. Both buttons then get width 0 and
    // weight 1, so they split the row evenly. Without the cancel button, the confirm button fills
    // the whole row.
    if (onCancel != null) {
        buttons.addView(Button(context).apply {
            id = android.R.id.button2
            text = cancelText
            setOnClickListener { onCancel() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    buttons.addView(Button(context).apply {
        id = android.R.id.button1
        text = sureText
        setOnClickListener { onSure() }
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    root.addView(buttons)
    return root
}
