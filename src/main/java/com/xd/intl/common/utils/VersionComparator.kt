/*
 * Compares two version strings. An empty receiver gives false and an empty other gives true.
 * Otherwise the result is true only when Version(this) compares above Version(other), and false if
 * either string fails to parse.
 */
package com.xd.intl.common.utils

import java.text.ParseException

fun String.graterThan(other: String): Boolean {
    if (isEmpty()) {
        return false
    }
    if (other.isEmpty()) {
        return true
    }
    try {
        val me = Version(this)
        return me.compareTo(Version(other)) > 0
    } catch (e: ParseException) {
        XDLogger.w("parse version failed, me: $this, other: $other")
        return false
    }
}
