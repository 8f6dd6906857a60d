/*
 * Takes messages from page JavaScript that carry a callbackId, a handlerName and args, and turns
 * the JSON args into plain Kotlin lists and maps. It then runs BridgeRouter.route in a main-thread
 * coroutine scope that lives as long as this object. Each outcome, whether a value or an error
 * message, is serialized back to JSON text and handed to window.__resolveNativeBridgeCallback
 * through evaluateJavascript. Messages without a usable cb_ id are only logged and never answered.
 * destroy ends the scope.
 */
package com.lorvevik.app.heyd.nativewebview.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Safe Bridge Gateway (JavaScript → Native).
 * Exposes postMessage only. All calls: parse JSON → Router → Coroutine → Resolve via evaluateJavascript.
 */
class NativeBridgeInterface(
    private val webView: WebView,
    private val router: BridgeRouter
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(jsonString: String) {
        // Declared outside the try so the catch block can reuse an id that was read before parsing
        // failed.
        var callbackId: String? = null
        try {
            val json = JSONObject(jsonString)
            // optString yields an empty string when the key is missing, so blank means absent and
            // the raw text is scanned instead.
            callbackId = json.optString("callbackId").trim()
            if (callbackId.isBlank()) {
                callbackId = extractCallbackIdFromRawMessage(jsonString)
            }
            if (callbackId.isNullOrBlank()) {
                Log.e(TAG, "postMessage missing callbackId")
                return
            }

            val handlerName = json.optString("handlerName").trim()
            if (handlerName.isEmpty()) {
                resolveCallback(callbackId, null, "Invalid handlerName")
                return
            }

            // A missing or non-array args field becomes an empty argument list rather than an
            // error.
            val argsArray = json.optJSONArray("args") ?: JSONArray()
            val args = buildList {
                for (i in 0 until argsArray.length()) {
                    // isNull is true for both an absent slot and JSON null, so either reaches the
                    // router as Kotlin null.
                    val raw = if (argsArray.isNull(i)) null else argsArray.get(i)
                    add(normalizeJsonValue(raw))
                }
            }

            Log.d(TAG, "postMessage: handler=$handlerName, callbackId=$callbackId")

            // The id is known to be non-blank here, so every routed call gets exactly one resolve,
            // with a result or an error.
            scope.launch {
                try {
                    val result = router.route(handlerName, args)
                    resolveCallback(callbackId, result, null)
                } catch (e: Throwable) {
                    Log.e(TAG, "Handler error: $handlerName", e)
                    resolveCallback(callbackId, null, e.message ?: "Unknown error")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "postMessage parse error", e)
            // If JSONObject parsing itself failed, callbackId is still null, and the regex over
            // the raw text is the only way to answer the page; with no match the failure is just
            // logged.
            val fallbackCallbackId = callbackId ?: extractCallbackIdFromRawMessage(jsonString)
            if (!fallbackCallbackId.isNullOrBlank()) {
                resolveCallback(fallbackCallbackId, null, "Invalid bridge message")
            }
        }
    }

    /**
     * Resolve callback in JS: window.__resolveNativeBridgeCallback(callbackId, result, error).
     */
    private fun resolveCallback(callbackId: String, result: Any?, error: String?) {
        // Ids not shaped like cb_ followed by digits are dropped, so the id can be put inside
        // single quotes in the script unescaped.
        if (!Regex("^cb_\\d+$").matches(callbackId)) {
            Log.e(TAG, "Invalid callbackId: $callbackId")
            return
        }
        val resultData = toJsonString(result)
        // The error becomes a quoted JS string literal, or the bare literal null when there is
        // none.
        val errorPart = error?.let { JSONObject.quote(it) } ?: "null"
        val js = "window.__resolveNativeBridgeCallback('$callbackId', $resultData, $errorPart)"
        // resolveCallback is also reached straight from postMessage, not only from the coroutine,
        // so the script is always posted to the main looper.
        mainHandler.post {
            webView.evaluateJavascript(js) { value ->
                Log.d(TAG, "resolveCallback: $callbackId → eval result=$value")
            }
        }
    }

    fun destroy() {
        // Routes still running are cancelled and never resolve their callbacks.
        scope.cancel()
    }

    private fun extractCallbackIdFromRawMessage(raw: String): String? {
        val regex = Regex("\"callbackId\"\\s*:\\s*\"(cb_\\d+)\"")
        return regex.find(raw)?.groupValues?.getOrNull(1)
    }

    /**
     * Recursively maps the parsed tree, e.g. {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
     */
    private fun normalizeJsonValue(value: Any?): Any? {
        return when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> {
                buildMap {
                    val keys = value.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, normalizeJsonValue(value.opt(key)))
                    }
                }
            }

            is JSONArray -> buildList {
                for (i in 0 until value.length()) {
                    add(normalizeJsonValue(value.opt(i)))
                }
            }

            else -> value
        }
    }

    /**
     * Produces JS source text, e.g. mapOf("ok" to true, "n" to null) gives {"ok":true,"n":null};
     * unknown types fall back to their quoted toString().
     */
    private fun toJsonString(value: Any?): String {
        return when (value) {
            null -> "null"
            is Boolean, is Number -> value.toString()
            is String -> JSONObject.quote(value)
            is Map<*, *> -> toJsonObject(value).toString()
            is List<*> -> toJsonArray(value).toString()
            else -> JSONObject.quote(value.toString())
        }
    }

    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Boolean, is Number, is String -> value
            is Map<*, *> -> toJsonObject(value)
            is List<*> -> toJsonArray(value)
            else -> value.toString()
        }
    }

    private fun toJsonObject(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        map.forEach { (key, mapValue) ->
            if (key != null) {
                json.put(key.toString(), toJsonValue(mapValue))
            }
        }
        return json
    }

    private fun toJsonArray(list: List<*>): JSONArray {
        val json = JSONArray()
        list.forEach { item ->
            json.put(toJsonValue(item))
        }
        return json
    }

    companion object {
        private const val TAG = "NativeBridge"
    }
}
