package com.xd.intl.common.tracker.aliyun

/**
 * Keeps what the login steps log with: the name of the login type being tried (set when a login
 * starts, read when its user is saved).
 */
object CloudLogHelper {
    @JvmStatic
    var tempLoginType: String = ""
}
