package com.xd.sharing.mix.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.xd.intl.common.utils.XDLogger

import java.io.File

object ShareInternalUtility {

    /**
     * A content Uri another app can read for a media path: a content Uri is kept, a file path or
     * file Uri goes through the app's FileProvider. onUri gets the Uri (to grant it to the app that
     * reads it). Null when the path is empty, names no existing file, or is not a local file.
     */
    @JvmStatic
    @JvmOverloads
    fun getMediaUri(context: Context, path: String?, onUri: ((Uri) -> Unit)? = null): Uri? {
        if (path.isNullOrEmpty()) {
            return null
        }
        val parsed = Uri.parse(path)
        val uri = when (parsed.scheme) {
            ContentResolver.SCHEME_CONTENT -> parsed
            null, ContentResolver.SCHEME_FILE -> {
                val file = File(if (parsed.scheme == null) path else parsed.path ?: return null)
                if (!file.exists()) {
                    return null
                }
                try {
                    FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                } catch (e: IllegalArgumentException) {
                    XDLogger.w("share file outside the provider paths: $path")
                    return null
                }
            }
            else -> return null
        }
        onUri?.invoke(uri)
        return uri
    }
}
