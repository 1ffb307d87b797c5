/*
 * Carries out HTTP requests for web pages through the bridge function named httpRequest. The
 * handler checks SDK initialization and parses the JSON payload. It then asks
 * buildWebNetworkRequest for a Retrofit Single, which is assembled on every call with a fresh
 * client from buildOkHttpClient. The Single is subscribed with a loading toggle that fires on
 * subscribe, a toast dismissal when it ends, and a ResponseObserver that reports to the bridge
 * callback. Rejected input is reported as a Failed response with null data.
 */
package com.xd.intl.web.function

import com.google.gson.JsonObject
import com.xd.intl.common.XDGSDK
import com.xd.intl.common.net.HostManager
import com.xd.intl.common.net.interceptors.ChangeHostInterceptor
import com.xd.intl.common.net.interceptors.CommonQueriesRewriteInterceptor
import com.xd.intl.common.net.interceptors.DynamicTimeoutInterceptor
import com.xd.intl.common.net.interceptors.HttpEventListener
import com.xd.intl.common.net.interceptors.HttpLoggingInterceptor
import com.xd.intl.common.net.interceptors.ServerTimeInterceptor
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.GsonUtils
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.TDSToastManager
import com.xd.intl.web.api.WebApi
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.bridge.CallbackFunction
import com.xd.intl.web.bridge.IBridgeWebView
import com.xd.intl.web.bridge.IWebFunction
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class HttpRequestWebFunction : IWebFunction {
    override fun getName(): String = "httpRequest"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        // Checked before parsing so that no request is built while the SDK is uninitialized.
        if (!XDGSDK.isInitialized()) {
            callbackFunction.callback(
                WebBridgeResponse.Failed(data = null, message = "sdk not initialized")
            )
            return
        }
        // Only the JSONObject parse is guarded here, so a malformed payload goes to onFailure
        // below with the parser's message.
        runCatching {
            JSONObject(data)
        }.onSuccess {
            // optString yields an empty string for a missing key, so an absent requestType falls
            // to the unsupported branch.
            val requestType = it.optString("requestType")
            val url = it.optString("url")
            val headers = it.optJSONObject("headers")
            val params = it.optJSONObject("params")
            // Null when extra is absent, and false when extra exists without showLoading.
            val showLoading = it.optJSONObject("extra")?.optBoolean("showLoading")
            val single = buildWebNetworkRequest(url, requestType, headers, params)
            // Null means the lowercased requestType was neither get nor post. The return exits
            // handler itself because onSuccess is inline.
            if (single == null) {
                callbackFunction.callback(
                    WebBridgeResponse.Failed(data = null, message = "requestType: $requestType not supported")
                )
                return
            }
            val loadingToggle = LoadingToggle(showLoading, webView)
            // The toggle runs at subscription. doFinally dismisses the toast whether the request
            // succeeds, fails or is disposed.
            single.doOnSubscribe(loadingToggle::invoke)
                .doFinally { TDSToastManager.instance().dismiss() }
                .subscribe(
                    ResponseObserver(callbackFunction)
                )
        }.onFailure {
            // Reached when data is not valid JSON, for example an empty string.
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    data = null,
                    message = it.message ?: "http request failed"
                )
            )
        }
    }

    /**
     * Returns null for an unsupported type so the caller can report it. The returned Single sends
     * nothing until it is subscribed.
     */
    private fun buildWebNetworkRequest(
        url: String,
        requestType: String,
        headers: JSONObject?,
        params: JSONObject?
    ): Single<JsonObject>? {
        // Built fresh for each request, together with the Retrofit instance below.
        val okHttpClient: OkHttpClient = buildOkHttpClient()
        // createWithScheduler makes each call subscribe on the io scheduler, so the request does
        // not run on the calling thread.
        val api: WebApi = Retrofit.Builder()
            .baseUrl(HostManager.instance.xdBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(WebApi::class.java)
        // Locale.ROOT keeps case folding independent of the device language, so GET, Get and get
        // all match.
        return when (requestType.lowercase(Locale.ROOT)) {
            "get" -> {
                // Headers and query params are converted into maps through Gson. A missing object
                // becomes an empty map.
                api.get(
                    url,
                    headers?.toString()?.takeIf { it.isNotEmpty() }
                        ?.let { GsonUtils.json2Obj(it, Map::class.java) as Map<String, Any>? }
                        ?: emptyMap(),
                    params?.toString()?.takeIf { it.isNotEmpty() }
                        ?.let { GsonUtils.json2Obj(it, Map::class.java) as Map<String, Any>? }
                        ?: emptyMap()
                )
            }

            "post" -> {
                // Headers are converted as for get, but params travel as the request body instead
                // of a map.
                api.post(
                    url,
                    headers?.toString()?.takeIf { it.isNotEmpty() }
                        ?.let { GsonUtils.json2Obj(it, Map::class.java) as Map<String, Any>? }
                        ?: emptyMap(),
                    params?.let {
                        // params is serialized as a JSON body. Without params the body argument is
                        // null.
                        it.toString()
                            .toRequestBody("application/json".toMediaTypeOrNull())
                    }
                )
            }

            else -> {
                null
            }
        }
    }

    private fun buildOkHttpClient(): OkHttpClient {
        // Application interceptors run in the order they are added, so the logging interceptor
        // wraps every one added after it. Bodies are logged only when debuggable logging is
        // enabled.
        return OkHttpClient.Builder()
            .addInterceptor(
                HttpLoggingInterceptor().setLevel(
                    if (EnvHelper.isLogDebuggable()) HttpLoggingInterceptor.Level.BODY
                    else HttpLoggingInterceptor.Level.NONE
                )
            )
            .addInterceptor(ChangeHostInterceptor())
            .addInterceptor(DynamicTimeoutInterceptor())
            .addInterceptor(CommonQueriesRewriteInterceptor())
            .addInterceptor(ServerTimeInterceptor())
            .eventListenerFactory(HttpEventListener.FACTORY)
            .build()
    }
}
