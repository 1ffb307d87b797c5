/*
 * Builds the permission scopes for one-key sign-in from the SDK config, and clears cookies for the
 * CN region's web authorization URL. getXDConfigTapPermissionList supplies the keys for
 * getPermissionScopeConfigList, whose result getSelectedPermissionsArray filters down to the keys
 * marked selected. Every function is static and reads the shared config on each call.
 */
package com.xd.intl.account.utils

import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.taptap.sdk.RegionType
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger
import java.util.Vector

/**
 * TAP 一键登录权限配置相关工具
 */
object TapOneKeySignInHelper {

    private const val SCOPE_PHONE = "phone"

    /**
     * Lazily created empty map from scope key to value, read when building each
     * PermissionScopeConfig.
     */
    private val permissionConfig by lazy { mutableMapOf<String, String>() }

    @JvmStatic
    fun getXDConfigTapPermissionList(): Array<String> {
        // A missing or empty config list falls back to a single public_profile scope.
        return XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.permissionList?.ifEmpty { null }?.toTypedArray()
            ?: arrayOf("public_profile")
    }

    @JvmStatic
    fun getPermissionScopeConfigList(permissionKeyList: Array<String>? = getXDConfigTapPermissionList()): List<PermissionScopeConfig>? {
        // A null key list returns null; public_profile always gets isEnabled false, and a key with
        // no entry in permissionConfig gets false as its third argument.
        return permissionKeyList?.map { permissionScope ->
            if ("public_profile" == permissionScope) {
                PermissionScopeConfig(permissionScope, permissionConfig[permissionScope], isEnabled = false)
            } else {
                if (permissionConfig.containsKey(permissionScope)) {
                    PermissionScopeConfig(permissionScope, permissionConfig[permissionScope])
                } else {
                    PermissionScopeConfig(permissionScope, permissionConfig[permissionScope], false)
                }
            }
        }
    }

    @JvmStatic
    fun getSelectedPermissionsArray(permissionScopeConfigList: List<PermissionScopeConfig>?): Array<String>? {
        // Keeps the order of the input list; a null list returns null, while no selected items
        // give an empty array.
        return permissionScopeConfigList?.filter { it.isSelected }
            ?.map { it.permissionKey }
            ?.toTypedArray()
    }

    @JvmStatic
    fun clearTapWebAuthCookie() {
        try {
            val url = RegionType.CN.authorizeUrl()
            val cookieManager = CookieManager.getInstance()
            val cookieSyncManager =
                CookieSyncManager.createInstance(LifeUtil.getApp().applicationContext)
            // Each "name=value" part is reduced to its name and then overwritten with an empty
            // value before all cookies are removed; a null cookie string or any other error is
            // swallowed by the catch.
            val cookies = cookieManager.getCookie(url).split(";")
            val cookieNames: Vector<String> = Vector()
            for (cookie in cookies) {
                val nameAndValue: List<String> = cookie.trim().split("=")
                cookieNames.add(nameAndValue[0])
            }
            for (name in cookieNames) {
                cookieManager.setCookie(url, "$name=")
            }
            // removeAllCookies reports its boolean result asynchronously to the log; sync then
            // flushes through CookieSyncManager.
            cookieManager.removeAllCookies {
                XDLogger.i("TapOneKeySignInHelper clearTapWebAuthCookie: remove all cookies success: $it")
            }
            cookieSyncManager.sync()
        } catch (e: Throwable) {
        }
    }

    /**
     * True only when the configured list is exactly one basic_info entry; the public_profile
     * fallback gives false.
     */
    @JvmStatic
    fun isSingleBasicInfoPermission(): Boolean = (getXDConfigTapPermissionList().size == 1) &&
            (getXDConfigTapPermissionList().contains("basic_info"))
}
