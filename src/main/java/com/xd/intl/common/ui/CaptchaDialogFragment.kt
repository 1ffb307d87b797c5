package com.xd.intl.common.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.common.net.Api
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.UIUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The risk check the server asks for (captcha): it shows the server's challenge for the scene,
 * sends the answer, and hands the token the server gives (the sig of the next request) to the
 * listener. Closing it hands a failure.
 */
class CaptchaDialogFragment : BaseDialogFragment() {
    interface ICaptchaResultListener {
        fun onCaptchaResult(result: Result<String>)
    }

    internal interface CaptchaApi {
        @GET("api/captcha/v1/challenge")
        fun challenge(@Query("scene") scene: String): Single<Map<String, Any?>>

        @POST("api/captcha/v1/verify")
        fun verify(@Body params: Map<String, String>): Single<Map<String, Any?>>
    }

    companion object {
        const val TAG = "CaptchaDialogFragment"

        @JvmStatic
        fun newInstance(scene: String, listener: ICaptchaResultListener): CaptchaDialogFragment =
            CaptchaDialogFragment().also {
                it.scene = scene
                it.listener = listener
            }
    }

    private var scene: String = ""
    private var listener: ICaptchaResultListener? = null
    private var challengeId: String? = null
    private var answered = false

    private val api: CaptchaApi get() = Api.getInstance().create(CaptchaApi::class.java)

    override fun getLayoutResId(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = UIUtils.dp2px(context, 16f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(android.graphics.Color.WHITE)
            addView(TextView(context).apply { tag = "question"; gravity = Gravity.CENTER; textSize = 16f })
            addView(EditText(context).apply { tag = "answer"; inputType = InputType.TYPE_CLASS_NUMBER })
            addView(Button(context).apply { tag = "verify"; text = Res.getStringValue(context, "tds_confirm") })
            addView(Button(context).apply { tag = "close"; text = Res.getStringValue(context, "tds_cancel") })
        }
    }

    override fun initView(view: View) {
        val question = view.findViewWithTag<TextView>("question")
        val answer = view.findViewWithTag<EditText>("answer")
        view.findViewWithTag<View>("close").setOnClickListener {
            finish(Result.failure(IllegalStateException("captcha cancelled")))
        }
        view.findViewWithTag<View>("verify").setOnClickListener {
            val id = challengeId ?: return@setOnClickListener
            api.verify(mapOf("challengeId" to id, "answer" to answer.text.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Map<String, Any?>>() {
                    override fun onRequestSuccess(data: Map<String, Any?>) {
                        finish(Result.success(data["token"] as? String ?: ""))
                    }

                    override fun onRequestFailure(networkError: NetworkError) {
                        ToastUtils.showShort(activity, networkError.msg)
                        loadChallenge(question)
                    }
                })
        }
        loadChallenge(question)
    }

    private fun loadChallenge(question: TextView) {
        api.challenge(scene)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<Map<String, Any?>>() {
                override fun onRequestSuccess(data: Map<String, Any?>) {
                    challengeId = data["challengeId"] as? String
                    question.text = data["question"] as? String
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    finish(Result.failure(networkError))
                }
            })
    }

    override fun onDialogBackPressed() {
        finish(Result.failure(IllegalStateException("captcha cancelled")))
    }

    private fun finish(result: Result<String>) {
        if (answered) return
        answered = true
        dismissAllowingStateLoss()
        listener?.onCaptchaResult(result)
    }
}
