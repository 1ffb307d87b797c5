/*
 * Shares one default Gson instance for JSON-to-object, object-to-JSON and JSON-array-to-list
 * conversion. Syntax errors are logged and give null or an empty list instead of throwing.
 */
package com.xd.intl.common.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

object GsonUtils {
    private val _gson = GsonBuilder().create()

    @JvmStatic
    val gson
        get() = _gson

    @JvmStatic
    fun <T> json2Obj(jsonStr: String?, clazz: Class<T>): T? {
        return try {
            _gson.fromJson(jsonStr, clazz)
        } catch (e: JsonSyntaxException) {
            XDLogger.w("json2Obj error: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun obj2Json(obj: Any?): String = obj?.let { _gson.toJson(it) } ?: ""


    @JvmStatic
    fun <T> json2List(jsonStr: String?, clz: Class<Array<T>>): List<T> {
        return try {
            // A JSON null or blank input gives an empty list, not null.
            _gson.fromJson(jsonStr, clz)?.toList() ?: listOf()
        } catch (e: JsonSyntaxException) {
            XDLogger.w("json2List error: ${e.message}")
            listOf()
        }
    }
}
