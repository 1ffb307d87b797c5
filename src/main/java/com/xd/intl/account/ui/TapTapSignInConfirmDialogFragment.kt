/*
 * Builds a platform AlertDialog with a title, a message and two buttons, all read by resource name
 * through Res. The positive button, the negative button and the fragment's onCancel all go through
 * answer. answer clears the listener before calling it, so a second answer finds nothing to call.
 */
package com.xd.intl.account.ui

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import com.xd.intl.common.utils.Res

/**
 * Asks the user before the TapTap sign-in with pre-approval starts: confirm goes on, cancel (or
 * backing out) ends the sign-in. The listener hears exactly one answer.
 */
class TapTapSignInConfirmDialogFragment : DialogFragment() {
    interface ITapSignInConfirmListener {
        fun onConfirm()

        fun onCancel()
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: ITapSignInConfirmListener): TapTapSignInConfirmDialogFragment =
            TapTapSignInConfirmDialogFragment().apply { this.listener = listener }
    }

    /**
     * The listener is set only by newInstance and is not saved in the state bundle, so a recreated
     * fragment has none.
     */
    private var listener: ITapSignInConfirmListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        return AlertDialog.Builder(context)
            .setTitle(Res.getStringValue(context, "xdg_tap_sign_in_confirm_title"))
            .setMessage(Res.getStringValue(context, "xdg_tap_sign_in_confirm_content"))
            .setPositiveButton(Res.getStringValue(context, "xdg_tap_sign_in_confirm_sure")) { _, _ -> answer(true) }
            .setNegativeButton(Res.getStringValue(context, "xdg_tap_sign_in_confirm_cancel")) { _, _ -> answer(false) }
            .create()
    }

    /**
     * A cancelled dialog, for example from the back key, is answered as a refusal.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        answer(false)
    }

    private fun answer(confirmed: Boolean) {
        // With no listener, because it was already answered or the fragment was recreated, the
        // call returns without doing anything.
        val l = listener ?: return
        listener = null
        if (confirmed) l.onConfirm() else l.onCancel()
    }
}
