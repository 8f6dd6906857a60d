/*
 * Turns an incoming link string into the URL the WebView should load, and falls back to baseUrl
 * whenever a link is refused or not understood. processDeepLink parses once and branches on the
 * scheme. https links pass only if their host matches allowedDomains, and http is refused. The
 * glaze and heyd schemes are mapped by host to paths under baseUrl. The webview host may carry its
 * own URL, which gets a second scheme and domain check. The router keeps no mutable state, so
 * calls do not affect each other.
 */
package com.lorvevik.app.heyd.nativewebview.deeplink

import android.net.Uri
import android.util.Log

/**
 * Deep Link Router
 *
 * Handles processing of glaze://, heyd://, and https:// deep links.
 * Converts deep links to web paths for WebView navigation.
 */
class DeepLinkRouter(
    private val baseUrl: String,
    private val allowedDomains: Set<String>
) {

    /**
     * Always returns a URL to load and never throws: every rejected branch, and any exception
     * while parsing, returns baseUrl.
     */
    fun processDeepLink(deepLink: String): String {
        try {
            val uri = Uri.parse(deepLink)
            Log.d(TAG, "Processing: scheme=${uri.scheme}, host=${uri.host}")

            return when {
                uri.scheme == "https" -> processHttpsUrl(deepLink, uri)
                uri.scheme == "http" -> {
                    Log.d(TAG, "HTTP blocked: $deepLink")
                    baseUrl
                }
                // A missing scheme becomes an empty string, which matches neither glaze nor heyd
                // and so falls to the else branch.
                isSupportedScheme(uri.scheme ?: "") -> processAppScheme(uri)
                else -> {
                    Log.d(TAG, "Unknown scheme: ${uri.scheme}")
                    baseUrl
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Parse error: $e")
            return baseUrl
        }
    }

    private fun isSupportedScheme(scheme: String): Boolean =
        scheme == PRIMARY_SCHEME || scheme in LEGACY_SCHEMES

    private fun processHttpsUrl(url: String, uri: Uri): String {
        // The host is lowercased but allowedDomains entries are not, so they must be stored
        // lowercase to match. A subdomain matches only across a dot: with example.com allowed,
        // api.example.com passes and badexample.com does not.
        val host = uri.host?.lowercase() ?: return baseUrl
        val allowed = allowedDomains.any { domain ->
            host == domain || host.endsWith(".$domain")
        }
        return if (allowed) url else baseUrl
    }

    private fun processAppScheme(uri: Uri): String {
        val params = mutableMapOf<String, String>()
        // Values come back already decoded, and a name given twice keeps only its first value.
        uri.queryParameterNames.forEach { name ->
            uri.getQueryParameter(name)?.let { params[name] = it }
        }

        return when (uri.host) {
            "page" -> {
                val pageName = params["name"].orEmpty()
                if (pageName.isNotEmpty()) "$baseUrl/${Uri.encode(pageName)}" else baseUrl
            }
            "content" -> {
                val id = params["id"].orEmpty()
                if (id.isNotEmpty()) "$baseUrl/content/${Uri.encode(id)}" else baseUrl
            }
            "search" -> {
                val query = params["q"] ?: params["query"]
                if (query != null) "$baseUrl/search?q=${Uri.encode(query)}" else "$baseUrl/search"
            }
            "signup" -> "$baseUrl/signup"
            "notifications", "notification" -> "$baseUrl/notification"
            "shop" -> {
                val tab = params["tab"]
                if (tab != null) "$baseUrl/shop?tab=${Uri.encode(tab)}" else "$baseUrl/shop"
            }
            "chat" -> {
                // chat_id wins over id, so a chat_id that is present but empty is not replaced by
                // id and leads to baseUrl.
                val id = params["chat_id"] ?: params["id"].orEmpty()
                if (id.isNotEmpty()) "$baseUrl/chat/${Uri.encode(id)}" else baseUrl
            }
            "profile" -> {
                val id = params["user_id"].orEmpty()
                if (id.isNotEmpty()) "$baseUrl/profile/${Uri.encode(id)}" else baseUrl
            }
            "activity" -> {
                // activity and history always carry a tab, and use a default when the parameter is
                // absent.
                val tab = params["tab"] ?: "history"
                "$baseUrl/activity?tab=${Uri.encode(tab)}"
            }
            "setting" -> {
                val sub = params["page"]
                if (sub != null) "$baseUrl/setting/${Uri.encode(sub)}" else "$baseUrl/setting"
            }
            "mypage" -> "$baseUrl/mypage"
            "policy" -> {
                val type = params["type"].orEmpty()
                if (type.isNotEmpty()) "$baseUrl/policy/${Uri.encode(type)}" else baseUrl
            }
            "history" -> {
                val tab = params["tab"] ?: "Top-up"
                "$baseUrl/history?tab=${Uri.encode(tab)}"
            }
            "webview" -> {
                // A url parameter takes precedence over path, even when both are given.
                val externalUrl = params["url"]
                if (externalUrl != null) {
                    processWebviewUrl(externalUrl)
                } else {
                    val path = params["path"].orEmpty()
                    // For example, path=shop?tab=a gives baseUrl/shop?tab=a, because normalizePath
                    // adds the leading slash; the path is appended without re-encoding.
                    if (path.isNotEmpty()) "$baseUrl${normalizePath(Uri.decode(path))}" else baseUrl
                }
            }
            else -> {
                Log.d(TAG, "Unknown host: ${uri.host}")
                baseUrl
            }
        }
    }

    private fun normalizePath(path: String): String =
        if (path.startsWith("/") || path.startsWith("?") || path.startsWith("#")) path else "/$path"

    /**
     * Unlike processHttpsUrl, an https host that is not allowed is not swapped for baseUrl but
     * returned with an external: prefix. That leaves the caller to decide how to open it.
     * Non-https schemes and URLs without a host still yield baseUrl.
     */
    private fun processWebviewUrl(url: String): String {
        return try {
            val uri = Uri.parse(url)
            if (uri.scheme != "https") return baseUrl
            val host = uri.host?.lowercase() ?: return baseUrl
            val allowed = allowedDomains.any { domain ->
                host == domain || host.endsWith(".$domain")
            }
            if (allowed) url else "external:$url"
        } catch (e: Exception) {
            baseUrl
        }
    }

    companion object {
        private const val TAG = "DeepLinkRouter"
        /**
         * glaze and heyd are treated the same by processAppScheme.
         */
        private const val PRIMARY_SCHEME = "glaze"
        private val LEGACY_SCHEMES = setOf("heyd")
    }
}
