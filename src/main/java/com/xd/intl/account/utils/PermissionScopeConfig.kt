package com.xd.intl.account.utils

/**
 * One TapTap permission scope the sign-in asks for: its key, its display text, whether the user may
 * change it, and whether it is selected (selected by default).
 */
data class PermissionScopeConfig @JvmOverloads constructor(
    val permissionKey: String,
    val description: String?,
    val isEnabled: Boolean = true,
    var isSelected: Boolean = true
)
