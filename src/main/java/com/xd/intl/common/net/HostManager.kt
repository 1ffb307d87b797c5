package com.xd.intl.common.net

import com.xd.intl.common.utils.XDConfigManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Where the SDK's requests go. The base URL is the region's SDK host, unless a server URL is set:
 * the system property [SERVER_URL_PROPERTY] first, then XDConfig's "server_url". A set server URL
 * also takes the place of the SDK's own hosts in full URLs (see [getReplacedHost] and
 * ChangeHostInterceptor).
 */
class HostManager private constructor() {

    /** The base URL for Retrofit, ending with "/". */
    val xdBaseUrl: String
        get() {
            val url = serverUrl() ?: if (XDConfigManager.getInstance().isRegionTypeCN) CN_HOST else GLOBAL_HOST
            return if (url.endsWith("/")) url else "$url/"
        }

    /**
     * The URL with its scheme, host and port moved to the set server when it names one of the
     * SDK's own hosts; otherwise the URL unchanged.
     */
    fun replaceUrl(url: HttpUrl): HttpUrl {
        val target = serverUrl()?.toHttpUrlOrNull() ?: return url
        if (url.host !in SDK_HOSTS) return url
        return url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
    }

    companion object {
        /** System property with the SDK server's URL, e.g. "http://127.0.0.1:18080". */
        const val SERVER_URL_PROPERTY = "xdsdk.server.url"

        private const val CN_HOST = "https://sdk-cn.example/"
        private const val GLOBAL_HOST = "https://sdk-global.example/"

        /** The hosts the SDK and its modules name in code. */
        private val SDK_HOSTS = setOf(
            "sdk-cn.example", "sdk-global.example",
            "auth-cn.example", "auth-global.example",
            "redirect-cn.example", "redirect-global.example",
            "api-service.example", "api.publisher.example"
        )

        @JvmStatic
        val instance: HostManager by lazy { HostManager() }

        private fun serverUrl(): String? {
            System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return it.trim() }
            return runCatching { XDConfigManager.getInstance().xdConfig?.serverUrl }.getOrNull()
                ?.takeIf { it.isNotBlank() }?.trim()
        }

        /**
         * A host URL such as "https://auth-cn.example" with the set server in its place, or the
         * same text when no server is set.
         */
        @JvmStatic
        fun getReplacedHost(host: String): String {
            val url = host.toHttpUrlOrNull() ?: return host
            val replaced = instance.replaceUrl(url)
            if (replaced == url) return host
            return replaced.toString().removeSuffix("/")
        }
    }
}
