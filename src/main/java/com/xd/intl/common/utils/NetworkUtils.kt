/*
 * Turns failed network calls into error objects, and for code 40040 shows a tips dialog before
 * control moves on. A Retrofit error body is read as a JSON object, taking code, msg, detail and a
 * recursively converted data map. Anything missing or unreadable falls back to code 1028 and a
 * localized retry message. For the dialog, the data map is serialized back to JSON through
 * GsonUtils and read into NetBlockTips. Each public block check hands control to its continuation
 * either from the dialog callback or directly.
 */
package com.xd.intl.common.utils

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.entities.NetBlockTips
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.widget.XDCommonDialog
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

object NetworkUtils {

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        // With no context the network is assumed available, so callers go ahead. A missing
        // connectivity service or no active network gives false.
        if (context == null) return true
        return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isAvailable ?: false
    }

    fun checkNetworkBlock(networkError: NetworkError, continueFunc: () -> Unit) {
        if (networkError.bizCode == 40040) { // 网络封禁需要提示
            // If the data map is absent or does not convert to NetBlockTips, the dialog is skipped
            // and continueFunc runs below.
            networkError.errorDataMap?.let { map ->
                GsonUtils.json2Obj(GsonUtils.obj2Json(map), NetBlockTips::class.java)?.let {
                    showCommonBlockTipsDialog(it) { continueFunc() }
                    // Returning here keeps continueFunc from also running below, since the dialog
                    // callback calls it instead.
                    return
                }
            }
        }
        continueFunc()
    }

    /**
     * Unlike checkNetworkBlock, this parses the raw response itself and takes the block code from
     * the body's code field.
     */
    fun parseResponseErrorBody(response: Response<*>?, continueFunc: (XDGError) -> Unit) {
        val err = convertErrorBody2XDGError(response)
        if (err.code == 40040) {
            err.errorDataMap?.let { map ->
                GsonUtils.json2Obj(GsonUtils.obj2Json(map), NetBlockTips::class.java)?.let {
                    showCommonBlockTipsDialog(it) { continueFunc(err) }
                    return
                }
            }
        }
        continueFunc(err)
    }

    private fun showCommonBlockTipsDialog(netBlockTips: NetBlockTips, continueFunc: () -> Unit) {
        LifeUtil.getTopActivity()?.let { activity ->
            XDCommonDialog.newInstance(
                netBlockTips.title ?: "",
                netBlockTips.content ?: "",
                true,
                "",
                netBlockTips.confirmText ?: "",
                null,
                null,
                { continueFunc() }
            ).show(activity.fragmentManager, "XDCommonDialog")
        } ?: continueFunc() // with no activity to show it on, the result goes on at once
    }

    private fun convertErrorBody2XDGError(response: Response<*>?): XDGError {
        // These defaults stand unless a JSON object body is read. For example, a body of
        // {"code":40040,"msg":"x"} gives code 40040 and msg "x", while detail stays the retry
        // text.
        var detail = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
        var msg = detail
        var code = 1028
        var errorData: Map<String, Any?>? = null

        try {
            response?.errorBody()?.let {
                val reader = GsonUtils.gson.newJsonReader(it.charStream())
                val err = GsonUtils.gson.fromJson<JsonObject>(reader, JsonObject::class.java)
                if (err == null) {
                    code = 1028
                } else {
                    code = err["code"]?.asInt ?: 1028
                    msg = err["msg"]?.asString ?: detail
                    detail = err["detail"]?.asString ?: detail
                    // Only an object-valued data field is converted, so an array or primitive
                    // there leaves errorData null.
                    errorData = err["data"]?.takeIf { data -> data.isJsonObject }?.asJsonObject
                        ?.let { data -> parseErrorData(data) }
                }
            }
        } catch (e: Exception) {
            XDLogger.w("parseResponseBody error: $e")
        }

        return XDGError(code, msg, detail).apply { errorDataMap = errorData }
    }

    /**
     * Parses the body the same way as convertErrorBody2XDGError, but also keeps the HTTP status
     * apart from the body code. With no response, both codes are 1028.
     */
    fun convertErrorBody2NetworkError(response: Response<*>?): NetworkError {
        var detail = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
        var msg = detail
        var code = 1028
        var errorData: Map<String, Any?>? = null

        try {
            response?.errorBody()?.let {
                val reader = GsonUtils.gson.newJsonReader(it.charStream())
                val err = GsonUtils.gson.fromJson<JsonObject>(reader, JsonObject::class.java)
                if (err == null) {
                    code = 1028
                } else {
                    code = err["code"]?.asInt ?: 1028
                    msg = err["msg"]?.asString ?: detail
                    detail = err["detail"]?.asString ?: detail
                    errorData = err["data"]?.takeIf { data -> data.isJsonObject }?.asJsonObject
                        ?.let { data -> parseErrorData(data) }
                }
            }
        } catch (e: Exception) {
            XDLogger.w("parseResponseBody error: $e")
        }

        return NetworkError(response?.code() ?: 1028, code, msg, detail, errorData)
    }

    fun throwableMap2NetworkError(throwable: Throwable): NetworkError {
        // An IOException maps to 1029 for both codes, an HttpException goes through body parsing,
        // and anything else maps to 1028.
        return when (throwable) {
            is IOException -> NetworkError(1029, 1029, throwable.message)
            is HttpException -> convertErrorBody2NetworkError(throwable.response())
            else -> NetworkError(1028, 1028, throwable.message)
        }
    }

    /**
     * Builds nested maps: objects become maps, arrays become Array<Any?> of maps, and primitives
     * become String, Number or Boolean. An empty object gives null, and any exception makes the
     * whole result null.
     */
    private fun parseErrorData(jsonObject: JsonObject): Map<String, Any?>? {
        return try {
            val entrySet = jsonObject.entrySet()
            if (entrySet.isNullOrEmpty()) {
                null
            } else {
                val errMap = HashMap<String, Any?>(entrySet.size)
                for (entry in entrySet) {
                    val key = entry.key
                    val value = entry.value
                    if (value.isJsonObject) {
                        errMap[key] = parseErrorData(value.asJsonObject)
                    } else if (value.isJsonArray) {
                        value.asJsonArray?.let {
                            // An empty array is skipped, so its key is absent from the map.
                            if (it.size() > 0) {
                                val arr = arrayOfNulls<Any>(it.size())
                                for (idx in 0 until it.size()) {
                                    // Each element must be an object. For example, {"ids":[1,2]}
                                    // throws on element 1, and the whole parse returns null.
                                    val obj = it.get(idx).asJsonObject
                                    arr[idx] = parseErrorData(obj)
                                }
                                errMap[key] = arr
                            }
                        }
                    } else if (value.isJsonPrimitive) {
                        errMap[key] = parseJsonPrimitive(value.asJsonPrimitive)
                    } else {
                        // Only JSON null reaches here, and it is stored as the JsonNull value, not
                        // as Kotlin null.
                        errMap[key] = value.asJsonNull
                    }
                }
                errMap
            }
        } catch (e: Exception) {
            XDLogger.w("parse error data failed: $e")
            null
        }
    }

    private fun parseJsonPrimitive(jsonPrimitive: JsonPrimitive): Any? {
        return when {
            jsonPrimitive.isString ->  { jsonPrimitive.asString }
            // asNumber returns whatever Number Gson holds, so callers should not assume Int or
            // Double.
            jsonPrimitive.isNumber -> { jsonPrimitive.asNumber }
            jsonPrimitive.isBoolean -> { jsonPrimitive.asBoolean }
            else -> { null }
        }
    }
}
