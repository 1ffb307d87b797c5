/*
 * Each show call builds a new PopupWindow holding one TextView per area. The selection flag lives
 * on the AreaCodeInfo items themselves, so after a tap the caller's list already shows the new
 * choice, and the next show colors that row. Set the focus listener before show, or it misses the
 * true.
 */
package com.xd.intl.account.v2.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.xd.intl.account.v2.bean.AreaCodeInfo
import com.xd.intl.common.utils.UIUtils

/**
 * The phone area-code picker: a list under the anchor, one row per area; a tap selects that area
 * (and only it), tells the item listener and closes. The focus listener hears true while it shows.
 */
class PhoneAreaSelectorWindow(
    private val activity: Activity?,
    private val anchorView: View,
    private val areaCodeInfoList: ArrayList<AreaCodeInfo>
) {
    private var onItemSelected: ((AreaCodeInfo) -> Unit)? = null
    private var onFocusChange: ((Boolean) -> Unit)? = null
    private var popupWindow: PopupWindow? = null

    fun setOnItemSelectedListener(listener: (AreaCodeInfo) -> Unit) {
        onItemSelected = listener
    }

    fun setOnFocusChangeListener(listener: (Boolean) -> Unit) {
        onFocusChange = listener
    }

    fun show() {
        // With no activity, nothing is built and no listener is called.
        val context = activity ?: return
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        val pad = UIUtils.dp2px(context, 12f)
        // Before layout the anchor's width is 0, so the window then wraps its content instead. The
        // last argument makes the window focusable.
        val window = PopupWindow(list, anchorView.width.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true)
        areaCodeInfoList.forEach { info ->
            list.addView(TextView(context).apply {
                text = info.areaCodeName
                setPadding(pad, pad, pad, pad)
                // The selected row is orange and the others are near-black.
                setTextColor(if (info.isSelected) Color.parseColor("#FF6600") else Color.parseColor("#222222"))
                setOnClickListener {
                    // Compares by identity, so every other item is cleared even if one equals the
                    // tapped item by value.
                    areaCodeInfoList.forEach { it.isSelected = it === info }
                    onItemSelected?.invoke(info)
                    // Dismissing fires the dismiss listener, so false reaches the focus listener
                    // after the item callback.
                    window.dismiss()
                }
            })
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With a background set and outside touches allowed, a tap outside closes the window, and
        // that also reports false.
        window.isOutsideTouchable = true
        window.setOnDismissListener { onFocusChange?.invoke(false) }
        popupWindow = window
        window.showAsDropDown(anchorView)
        // Called after showAsDropDown, so true follows the window appearing.
        onFocusChange?.invoke(true)
    }
}
