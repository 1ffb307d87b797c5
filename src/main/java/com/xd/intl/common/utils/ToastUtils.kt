/*
 * Shows a custom-styled toast on the main thread from any calling thread. The text comes from
 * either a string resource or a CharSequence, and can be formatted with optional arguments. The
 * public showShort and showLong entry points drop calls with a null context and log formatting
 * exceptions. They then hand off to show(), which posts to a main-looper handler. That posted task
 * creates the toast into _mToast, replaces its view with a styled TextView, and shows it. On API
 * 25 only, the toast view's context is swapped for a wrapper whose WindowManager logs and swallows
 * addView failures.
 */
package com.xd.intl.common.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.xd.intl.common.R

object ToastUtils {

    /**
     * Holds only the most recently created toast; it is overwritten inside each posted task, so it
     * is written only on the main thread.
     */
    private var _mToast: Toast? = null

    /**
     * Bound to the main looper, so toasts are built and shown on the UI thread whatever thread
     * calls showShort or showLong.
     */
    private val HANDLER = Handler(Looper.getMainLooper())

    /**
     * show short
     */
    @JvmStatic
    fun showShort(context: Context?, resId: Int, vararg args: Any?) {
        if (null == context) {
            XDLogger.w("ToastUtils: showShort context is null")
            return
        }
        try {
            // Even with no args the resource text still goes through String.format, so "%%"
            // becomes "%" and a specifier with no argument throws; the catch below logs it and
            // shows nothing.
            if (args.isEmpty()) {
                show(context, String.format(context.resources.getText(resId).toString()), Toast.LENGTH_SHORT)
                return
            }
            show(context, String.format(context.resources.getText(resId).toString(), *args), Toast.LENGTH_SHORT)
        } catch (e: Exception) {
            XDLogger.w("ToastUtils: showShort error: $e")
        }
    }

    /**
     * show short
     */
    @JvmStatic
    fun showShort(context: Context?, text: CharSequence?, vararg args: Any?) {
        if (null == context) {
            XDLogger.w("ToastUtils: showShort context is null")
            return
        }
        try {
            // With no args the CharSequence is passed unchanged, without format, keeping any
            // spans; with args it is flattened by toString() before formatting.
            if (args.isEmpty()) {
                show(context, text, Toast.LENGTH_SHORT)
                return
            }
            @Suppress("SpreadOperator")
            show(context, String.format(text.toString(), *args), Toast.LENGTH_SHORT)
        } catch (e: Exception) {
            XDLogger.w("ToastUtils: showShort error: $e")
        }
    }

    /**
     * show long
     */
    @JvmStatic
    fun showLong(context: Context?, resId: Int, vararg args: Any?) {
        if (null == context) {
            XDLogger.w("ToastUtils: showLong context is null")
            return
        }
        try {
            if (args.isEmpty()) {
                show(context, String.format(context.resources.getText(resId).toString()), Toast.LENGTH_LONG)
                return
            }
            show(context, String.format(context.resources.getText(resId).toString(), *args), Toast.LENGTH_LONG)
        } catch (e: Exception) {
            XDLogger.w("ToastUtils: showLong error: $e")
        }
    }

    /**
     * show long
     */
    @JvmStatic
    fun showLong(context: Context?, text: CharSequence?, vararg args: Any?) {
        if (null == context) {
            XDLogger.w("ToastUtils: showLong context is null")
            return
        }
        try {
            if (args.isEmpty()) {
                show(context, text, Toast.LENGTH_LONG)
                return
            }
            @Suppress("SpreadOperator")
            show(context, String.format(text.toString(), *args), Toast.LENGTH_LONG)
        } catch (e: Exception) {
            XDLogger.w("ToastUtils: showLong error: $e")
        }
    }

    /**
     * Null or empty text is dropped before anything is posted, so no empty toast is ever built.
     */
    private fun show(context: Context, text: CharSequence?, duration: Int) {
        if (text.isNullOrEmpty()) {
            return
        }
        HANDLER.post {
            _mToast = Toast.makeText(context, text, duration)
            setupToastStyle(context, text)
            showToast(context)
        }
    }

    /**
     * Replaces the default toast view with a 14dp white TextView on the tds_toast background,
     * padded 12dp horizontally and 6dp vertically, at most 320dp wide, and centred on screen.
     */
    private fun setupToastStyle(context: Context, text: CharSequence?) {
        _mToast?.let {
            val textView = TextView(context)
            textView.text = text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            textView.setTextColor(Color.WHITE)
            textView.setBackgroundResource(R.drawable.tds_toast)
            textView.setPaddingRelative(paddingHorizontalValue, paddingVerticalValue, paddingHorizontalValue, paddingVerticalValue)
            textView.maxWidth = UIUtils.dp2px(320f)
            textView.gravity = Gravity.CENTER
            it.view = textView
            it.setGravity(Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Lazy, so dp2px runs on the first styled toast rather than when the object is initialised.
     */
    private val paddingHorizontalValueDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UIUtils.dp2px(12f)
    }

    private val paddingHorizontalValue: Int by paddingHorizontalValueDelegate

    private val paddingVerticalValueDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UIUtils.dp2px(6f)
    }

    private val paddingVerticalValue: Int by paddingVerticalValueDelegate

    private fun showToast(context: Context) {
        _mToast?.apply {
            // Only on API 25 (N_MR1): reflection replaces View.mContext of the toast's TextView,
            // so code that gets the window service through that view's context receives
            // WindowManagerWrapper.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                try {
                    val field = View::class.java.getDeclaredField("mContext")
                    field.isAccessible = true
                    // The view here is the TextView set in setupToastStyle; if reflection fails,
                    // the error is logged and the toast is still shown unwrapped.
                    field[view] = ApplicationContextWrapper4Api25(context)
                } catch (t: Throwable) {
                    XDLogger.w("ToastUtils: [showToast] $t")
                }
            }
            show()
        }
    }

    /**
     * Cancels only the toast in _mToast; it does nothing if no toast has been made yet.
     */
    private fun cancel() {
        _mToast?.cancel()
    }

    /**
     * A context wrapper that changes only two lookups: the application context and the window
     * service.
     */
    class ApplicationContextWrapper4Api25(
        private val context: Context
    ) : ContextWrapper(context) {
        /**
         * Returns the wrapped context's real application context, not this wrapper.
         */
        override fun getApplicationContext(): Context {
            return context.applicationContext
        }

        override fun getSystemService(name: String): Any? {
            if (Context.WINDOW_SERVICE == name) {
                // A new WindowManagerWrapper is built around the base context's WindowManager on
                // every window-service lookup.
                return WindowManagerWrapper(baseContext.getSystemService(name) as WindowManager)
            }
            return super.getSystemService(name)
        }

        /**
         * Passes every call straight to base except addView, which adds error handling.
         */
        private inner class WindowManagerWrapper(private val base: WindowManager) : WindowManager {
            @Deprecated("Deprecated in Java")
            override fun getDefaultDisplay(): Display {
                return base.defaultDisplay
            }

            override fun removeViewImmediate(view: View) {
                base.removeViewImmediate(view)
            }

            /**
             * If addView fails, for example with BadTokenException, the error is logged and
             * dropped, so that toast is simply not shown and the caller does not crash.
             */
            override fun addView(view: View, params: ViewGroup.LayoutParams) {
                try {
                    base.addView(view, params)
                } catch (e: WindowManager.BadTokenException) {
                    XDLogger.e("WindowManagerWrapper: ${e.message}")
                } catch (t: Throwable) {
                    XDLogger.e("WindowManagerWrapper: [addView] ${t.message}")
                }
            }

            override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
                base.updateViewLayout(view, params)
            }

            override fun removeView(view: View) {
                base.removeView(view)
            }

            override fun requestAppKeyboardShortcuts(receiver: WindowManager.KeyboardShortcutsReceiver?, deviceId: Int) =
                base.requestAppKeyboardShortcuts(receiver, deviceId)

            override fun getCurrentImeTouchRegion(): android.graphics.Region = base.currentImeTouchRegion
        }
    }
}
