package com.xd.intl.common.utils

import java.text.ParseException

/**
 * A dotted numeric version such as "6.28.2"; missing parts count as 0, so "1.2" equals "1.2.0".
 * Any part that is not a number throws ParseException.
 */
class Version @Throws(ParseException::class) constructor(text: String) : Comparable<Version> {
    private val parts: List<Long> = text.trim().split('.').mapIndexed { index, part ->
        part.toLongOrNull()?.takeIf { it >= 0 } ?: throw ParseException("not a version: $text", index)
    }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0L }.compareTo(other.parts.getOrElse(i) { 0L })
            if (diff != 0) return diff
        }
        return 0
    }
}
