package com.xd.sharing.mix.base

/**
 * The outcome of one share.
 */
sealed class ShareResult {

    /**
     * confirmed is false when the platform only took the share over (TapTap answers as soon as it
     * opens) and true when it reported the share back.
     */
    data class Success(val confirmed: Boolean = true) : ShareResult()

    data object Cancel : ShareResult()

    /**
     * code: -1 bad parameters or config, -3 app not installed, -4 the platform's share failed.
     */
    data class Failed(val code: Int, val message: String) : ShareResult()
}
