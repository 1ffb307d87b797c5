/*
 * Forwards app and player lifecycle events to DYGBSDKHelper through one shared instance, gated by
 * config switches. Each public call first checks the enable flag in XDConfigManager's config, and
 * register, login and the game-active report also need the report flag. Every call into the helper
 * runs inside runCatching, so no throwable reaches the caller: a NoClassDefFoundError is logged
 * only when logging is debuggable, and anything else is logged as a warning. A successful init
 * triggers the game-active report, which a timestamp in LocalCacheManager allows only once and
 * only within an hour of game launch.
 */
package com.xd.intl.common.utils

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils

import com.xd.intl.common.XDConfig
import com.xd.sdk.wrapper.gb.douyin.IInitResultCallback
import com.xd.sdk.wrapper.gb.douyin.utils.DYGBSDKHelper

/**
 * Reachable only through instance, because the constructor is private.
 */
class XDGBHelper private constructor() {

    companion object {
        /**
         * Built on first access; the synchronized lazy mode stops concurrent first calls from
         * creating two instances.
         */
        val instance: XDGBHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { XDGBHelper() }
    }

    fun onCreate(applicationContext: Context) {
        if (!checkEnable()) return
        kotlin.runCatching {
            DYGBSDKHelper.onCreate(applicationContext)
        }.onFailure { e ->
            if (e is NoClassDefFoundError) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("GBWrapper onCreate NoClassDefFoundError: ${e.message}")
                }
            } else {
                XDLogger.w("GBWrapper onCreate failed: ${e.message}")
            }
        }
    }

    fun init(activity: Activity, channel: String?) {
        if (!checkEnable()) return
        kotlin.runCatching {
            DYGBSDKHelper.init(activity, channel) { result ->
                result.onSuccess {
                    XDLogger.i("GBWrapper init success")
                    // The game-active report is attempted only from a successful init result; a
                    // failed result is logged below and reports nothing.
                    onGameActive()
                }
                if (result.isFailure) {
                    XDLogger.w("GBWrapper init failed: ${result.exceptionOrNull()?.message}")
                }
            }
        }.onFailure { e ->
            if (e is NoClassDefFoundError) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("GBWrapper init NoClassDefFoundError: ${e.message}")
                }
            } else {
                XDLogger.w("GBWrapper init failed: ${e.message}")
            }
        }
    }

    fun setGameActivity(activity: Activity) {
        if (!checkEnable()) return
        kotlin.runCatching {
            DYGBSDKHelper.setGameActivity(activity)
        }.onFailure { e ->
            if (e is NoClassDefFoundError) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("GBWrapper setGameActivity NoClassDefFoundError: ${e.message}")
                }
            } else {
                XDLogger.w("GBWrapper setGameActivity failed: ${e.message}")
            }
        }
    }

    fun onRegister(xdId: String) {
        // Registration and login events need both the enable flag and the report flag.
        if (!checkEnable() || !checkReportEnable()) return
        kotlin.runCatching {
            DYGBSDKHelper.onRegister(xdId)
        }.onFailure { e ->
            if (e is NoClassDefFoundError) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("GBWrapper onRegister NoClassDefFoundError: ${e.message}")
                }
            } else {
                XDLogger.w("GBWrapper onRegister failed: ${e.message}")
            }
        }
    }

    fun onLogin(xdId: String) {
        if (!checkEnable() || !checkReportEnable()) return
        kotlin.runCatching {
            DYGBSDKHelper.onLogin(xdId)
        }.onFailure { e ->
            if (e is NoClassDefFoundError) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("GBWrapper onLogin NoClassDefFoundError: ${e.message}")
                }
            } else {
                XDLogger.w("GBWrapper onLogin failed: ${e.message}")
            }
        }
    }

    private fun onGameActive() {
        if (!checkEnable() || !checkReportEnable() || !validateGameActiveReport()) {
            return
        }
        kotlin.runCatching {
            DYGBSDKHelper.onGameActive()
            // Runs only if onGameActive returned without throwing, so a failed report stores no
            // timestamp and a later successful init can try again.
            LocalCacheManager.saveGameBusinessActiveTs(System.currentTimeMillis())
        }.onFailure { e ->
            if (e is NoClassDefFoundError) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("GBWrapper onGameActive NoClassDefFoundError: ${e.message}")
                }
            } else {
                XDLogger.w("GBWrapper onGameActive failed: ${e.message}")
            }
        }
    }

    private fun checkEnable(): Boolean {
        // A missing config counts as disabled, and the info log is written on every disabled call.
        val enable = XDConfigManager.getInstance().xdConfig?.enableDouYinCPS ?: false
        if (!enable) {
            XDLogger.i("GBWrapper is not enabled")
        }
        return enable
    }

    private fun checkReportEnable(): Boolean {
        val enable = XDConfigManager.getInstance().xdConfig?.enableDouYinCPSReport ?: false
        if (!enable) {
            XDLogger.i("GBWrapper report is not enabled")
        }
        return enable
    }

    private fun validateGameActiveReport(): Boolean {
        // Once any positive timestamp is stored, the report never runs again.
        if (LocalCacheManager.getGameBusinessLastActiveTs() > 0) {
            return false
        }
        val launchTime = kotlin.runCatching {
            // An unparsable launch time falls back to 0, which makes the elapsed time the whole
            // epoch time, so the check fails.
            LocalCacheManager.getGameLaunchTime().toLong()
        }.getOrDefault(0L)
        // A launch time in the future gives a negative difference and passes.
        return (System.currentTimeMillis() - launchTime) < DateUtils.HOUR_IN_MILLIS
    }

}
