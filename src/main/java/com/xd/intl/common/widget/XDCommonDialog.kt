/*
 * Builds a message dialog in code, without a layout file. newInstance stores the texts and the
 * button count in the arguments and keeps the three actions in fields. onCreateView reads the
 * arguments and builds a title, a text and a row of buttons. The cancel button and a back press
 * each close the dialog before running their action, while the sure button only runs its action.
 * onCreate turns off cancelling, so the key listener set in onStart is the only way to back out.
 */
package com.xd.intl.common.widget

import android.app.DialogFragment
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.intl.common.utils.UIUtils

/**
 * The SDK's message dialog: a title, a text and one or two buttons. The sure button runs the
 * callback; the cancel button runs onCancel and closes; a back press runs onClose.
 */
class XDCommonDialog : DialogFragment() {
    /**
     * Set only by newInstance; any that is null is skipped when its button or key fires.
     */
    private var onCancel: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null
    private var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancelling off, neither a touch outside nor the dialog's own back handling closes
        // it; the key listener in onStart handles back instead.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // If there are no arguments, the texts read as null, and getBoolean's default of false
        // shows both buttons.
        val args = arguments ?: Bundle()
        // 20 dp in pixels, for example 40 at density 2; the content text gets half of that (20)
        // above and below.
        val pad = UIUtils.dp2px(context, 20f)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = UIUtils.dp2px(context, 8f).toFloat()
            }
        }
        root.addView(TextView(context).apply {
            tag = "title"
            text = args.getString(KEY_TITLE)
            setTypeface(typeface, Typeface.BOLD)
            textSize = 16f
            gravity = Gravity.CENTER
        })
        root.addView(TextView(context).apply {
            tag = "content"
            text = args.getString(KEY_CONTENT)
            textSize = 14f
            setPadding(0, pad / 2, 0, pad / 2)
        })
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // In two-button mode the cancel button is added first, so it sits on the left.
        if (!args.getBoolean(KEY_SINGLE)) {
            buttons.addView(Button(context).apply {
                tag = "cancel"
                text = args.getString(KEY_CANCEL)
                // Closes the dialog first, then runs onCancel.
                setOnClickListener {
                    dismissAllowingStateLoss()
                    onCancel?.invoke()
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Each button has width 0 and weight 1, so two buttons share the row equally and a single
        // sure button fills it.
        buttons.addView(Button(context).apply {
            tag = "sure"
            text = args.getString(KEY_SURE)
            // Runs only the callback; the dialog stays open unless that callback closes it.
            setOnClickListener { callback?.invoke() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons)
        return root
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog exists by then. Only ACTION_UP is handled, so one back
        // press runs onClose once; the down event returns false.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                dismissAllowingStateLoss()
                onClose?.invoke()
                true
            } else false
        }
    }

    /**
     * These argument keys are the same strings as the tags put on the views.
     */
    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_CONTENT = "content"
        private const val KEY_SINGLE = "single"
        private const val KEY_CANCEL = "cancel"
        private const val KEY_SURE = "sure"

        @JvmStatic
        fun newInstance(
            title: String,
            content: String,
            isSingleBtn: Boolean,
            cancelBtnTxt: String,
            sureBtnTxt: String,
            onCancel: (() -> Unit)?,
            onClose: (() -> Unit)?,
            callback: () -> Unit
        ): XDCommonDialog = XDCommonDialog().apply {
            arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_CONTENT, content)
                putBoolean(KEY_SINGLE, isSingleBtn)
                putString(KEY_CANCEL, cancelBtnTxt)
                putString(KEY_SURE, sureBtnTxt)
            }
            this.onCancel = onCancel
            this.onClose = onClose
            this.callback = callback
        }
    }
}
