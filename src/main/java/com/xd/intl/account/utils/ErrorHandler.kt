/*
 * Turns account-related NetworkError payloads into user dialogs or a web page, and routes the
 * user's choice back through the caller's negative and positive callbacks. Each public handler
 * first returns when errorDataMap is null or empty, so no callback fires in that case.
 * handleAccountError parses the map into an EmailExistsErrorInfo, formats a localized message with
 * one highlighted part, and shows a one-button dialog. The cooling-off handler round-trips the map
 * through JSON into CancellationCoolingOffPeriodTips, and the real-name handler opens a URL taken
 * from the map's extra entry. No state is kept between calls.
 */
package com.xd.intl.account.utils

import android.app.Activity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.xd.intl.account.entity.CancellationCoolingOffPeriodTips
import com.xd.intl.account.ui.AccountSimpleContentDialog
import com.xd.intl.common.R
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.AbstractAlertDialog
import com.xd.intl.common.widget.XDCommonDialog
import com.xd.intl.web.WebRequest
import com.xd.intl.web.bean.WebParams
import org.json.JSONArray

/**
 * 账号错误处理来收口一些错误处理
 */
object ErrorHandler {

    /**
     *  统一处理账号体系相关错误
     */
    fun handleAccountError(
        activity: Activity?,
        networkError: NetworkError,
        negativeFunc: () -> Unit,
        positiveFunc: () -> Unit
    ) {
        // The map is parsed once, below, and the result is shared by the three bizCode branches.
        val errDataMap = networkError.errorDataMap?.takeIf { it.isNotEmpty() } ?: return
        val emailExistsErrorInfo = errDataMap.convertEmailExistsErrorInfo()
        // Only bizCodes 40021, 40901 and 40902 show a dialog; any other code, or a null activity,
        // ends the call with no callback run.
        if (40021 == networkError.bizCode) {
            activity?.run {
                val dialogTitle = Res.getStringValue(this, "xdg_email_not_verified")
                // The first email is the text to highlight, not a format argument; the format
                // arguments here are login type, email and login type.
                val dialogMessage = this.generateContent4LoginBlackError(
                    "xdg_user_email_not_verified_tips",
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName
                )
                showEmailExistsErrorDialog(
                    this,
                    dialogTitle,
                    dialogMessage,
                    negativeFunc = negativeFunc,
                    positiveFunc = positiveFunc
                )
            }
        } else if (40901 == networkError.bizCode) {
            activity?.run {
                val dialogTitle = Res.getStringValue(this, "xdg_account_exist")
                // Format arguments are login type, email and the slash-joined conflict list built
                // by convertEmailExistsErrorInfo; the email is highlighted.
                val dialogMessage = this.generateContent4LoginBlackError(
                    "xdg_user_email_conflict_tips",
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.conflicts
                )
                showEmailExistsErrorDialog(
                    this,
                    dialogTitle,
                    dialogMessage,
                    negativeFunc = negativeFunc,
                    positiveFunc = positiveFunc
                )
            }
        } else if (40902 == networkError.bizCode) {
            activity?.run {
                val dialogTitle = Res.getStringValue(this, "xdg_account_exist")
                // Format arguments are login type, email, login type and the conflict list, one
                // more than the 40901 branch.
                val dialogMessage = this.generateContent4LoginBlackError(
                    "xdg_user_email_login_type_conflict_tips",
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.conflicts
                )
                showEmailExistsErrorDialog(
                    this,
                    dialogTitle,
                    dialogMessage,
                    negativeFunc = negativeFunc,
                    positiveFunc = positiveFunc
                )
            }
        }
    }

    /**
     * 处理注销冷静期错误
     */
    fun handleCancellationCoolingOffPeriodError(
        activity: Activity?,
        networkError: NetworkError,
        negativeFunc: () -> Unit,
        positiveFunc: () -> Unit
    ) {
        val errDataMap = networkError.errorDataMap?.takeIf { it.isNotEmpty() } ?: return
        try {
            // The map is serialized and parsed back so Gson can fill
            // CancellationCoolingOffPeriodTips from its keys; a null result returns with no dialog
            // and no callback.
            val json = GsonUtils.obj2Json(errDataMap)
            val tips =
                GsonUtils.json2Obj(json, CancellationCoolingOffPeriodTips::class.java) ?: return
            showCancellationCoolingOffPeriodDialog(
                activity,
                tips,
                negativeFunc,
                positiveFunc
            )
        } catch (e: Exception) {
            // Any failure in conversion or in showing the dialog is only logged, so neither
            // callback runs.
            XDLogger.e("handleCancellationCoolingOffPeriodError error: ${e.message}")
        }
    }


    /**
     * 处理未实名认证错误
     */
    fun handleUnrealNameError(
        activity: Activity?,
        errorDataMap: Map<String, Any?>?,
        negativeFunc: () -> Unit,
        positiveFunc: () -> Unit
    ) {
        if (errorDataMap.isNullOrEmpty()) {
            return
        }
        // Reads errorDataMap["extra"]["url"]; a missing key, an extra that is not a HashMap or a
        // url that is not a String all yield null, which leads to negativeFunc below.
        val urlStr = runCatching {
            (errorDataMap["extra"] as? HashMap<*, *>)?.let { map ->
                map["url"] as? String
            }
        }.getOrNull()
        if (!urlStr.isNullOrEmpty()) {
            // With a URL but no activity, nothing is opened and no callback runs.
            if (activity != null) {
                // positiveFunc runs only when the page callback reports code 0 and the result map
                // has success equal to true; any other outcome runs negativeFunc.
                WebRequest.openWebPage(
                    WebParams.newBuilder().activity(activity).url(urlStr).build()
                ) { code, result ->
                    if (code == 0 && result?.get("success") == true) {
                        // 成功直接走逻辑
                        positiveFunc()
                    } else {
                        negativeFunc()
                    }
                }
            }
        } else {
            negativeFunc()
        }

    }

    /**
     * Missing or non-String loginType and email become empty strings; any parse failure returns an
     * info with all three fields empty instead of throwing.
     */
    private fun Map<String, Any?>.convertEmailExistsErrorInfo(): EmailExistsErrorInfo = try {
        val loginTypeName = (this["loginType"] as? String) ?: ""
        val emailStr = (this["email"] as? String) ?: ""
        val conflictsStr = this["conflicts"]?.let {
            // For [{"loginType":"A"},{"loginType":"B"}] this builds "A/B"; an entry without
            // loginType appends "null" from opt. The list comes as JSON text, a list or an array.
            val conflictsLoginTypeJsonArray = when (it) {
                is String -> JSONArray(it)
                is Collection<*> -> JSONArray(it)
                else -> JSONArray(it)
            }
            val conflictLoginTypes = StringBuilder()
            for (i in 0 until conflictsLoginTypeJsonArray.length()) {
                // getJSONObject throws for an entry that is not an object, which the outer catch
                // turns into the all-empty info.
                val conflictsLoginTypeJsonObj = conflictsLoginTypeJsonArray.getJSONObject(i)
                val type = conflictsLoginTypeJsonObj.opt("loginType")
                conflictLoginTypes.append(type)
                // The slash goes between entries only, so one entry gives no separator and an
                // empty array gives an empty string.
                if (i != conflictsLoginTypeJsonArray.length() - 1) {
                    conflictLoginTypes.append("/")
                }
            }
            conflictLoginTypes.toString()
        }.orEmpty()
        EmailExistsErrorInfo(loginTypeName, emailStr, conflictsStr)
    } catch (e: Exception) {
        EmailExistsErrorInfo("", "", "")
    }


    /**
     * 邮箱已存在的弹窗提示
     */
    private fun showEmailExistsErrorDialog(
        activity: Activity,
        dialogTitle: String,
        dialogMessage: SpannableString?,
        negativeFunc: () -> Unit,
        positiveFunc: () -> Unit
    ) {
        // cancelBtnTxt is null and only the sure button gets localized text; onCancel maps to
        // negativeFunc and onSure to positiveFunc.
        val dialog = AccountSimpleContentDialog.newInstance(
            dialogTitle = dialogTitle,
            dialogMessage = dialogMessage,
            cancelBtnTxt = null,
            sureBtnTxt = Res.getStringValue(activity, "xdg_already_known"),
            callback = object : AbstractAlertDialog.AlertClickCallback {
                override fun onCancel() {
                    negativeFunc()
                }

                override fun onSure() {
                    positiveFunc()
                }
            }
        )
        // Shown under AccountSimpleContentDialog.TAG through the activity's platform
        // fragmentManager.
        dialog.show(activity.fragmentManager, AccountSimpleContentDialog.TAG)
    }

    private fun Activity.generateContent4LoginBlackError(
        contentResName: String,
        matchContent: String?,
        vararg args: String,
    ): SpannableString? = try {
        val content = Res.getStringValue(
            this,
            contentResName,
            *args
        )
        val dialogMessage = SpannableString(content)
        if (matchContent != null) {
            val startIndex = content.indexOf(matchContent)
            dialogMessage.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.tds_font_green)),
                startIndex,
                startIndex + matchContent.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        dialogMessage
    } catch (e: Exception) {
        null
    }

    /**
     * 显示注销冷静期提示弹窗
     */
    private fun showCancellationCoolingOffPeriodDialog(
        activity: Activity?,
        tips: CancellationCoolingOffPeriodTips,
        negativeFunc: () -> Unit,
        positiveFunc: () -> Unit
    ) {
        // Declared before assignment so the confirm lambda can refer to the dialog it belongs to;
        // the lambda only runs after the assignment.
        var dialog: XDCommonDialog? = null
        // Both onCancel and onClose run negativeFunc, so closing counts the same as cancelling;
        // missing tip fields become empty strings.
        dialog = XDCommonDialog.newInstance(
            title = tips.title.orEmpty(), // 标题
            content = tips.content.orEmpty(),
            isSingleBtn = true,
            cancelBtnTxt = tips.negativeButton.orEmpty(),
            sureBtnTxt = tips.positiveButton.orEmpty(),
            onCancel = negativeFunc,
            onClose = negativeFunc,
            callback = {
                if (activity?.isFinishing == false) {
                    // Dismisses only while the activity exists and is not finishing; positiveFunc
                    // runs in either case.
                    dialog?.dismiss()
                }
                positiveFunc()
            }
        )
        activity?.run {
            val fm = this.fragmentManager
            // Skips showing when the activity is null, has no fragmentManager or the dialog is
            // already added.
            if (fm != null && !dialog.isAdded) {
                dialog.show(fm, "XDCommonDialog")
            }
        }
    }
}
