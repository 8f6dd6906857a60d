/*
 * Calls a named page-global JavaScript function with the map serialized as a single JSON object
 * argument. The script is posted to the main looper, so callers on any thread can use it.
 * Serialization failures are logged and the call is dropped.
 */
package com.lorvevik.app.heyd.nativewebview.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import org.json.JSONObject

class WebViewJSEvaluator(private val webView: WebView) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun callJSFunction(functionName: String, data: Map<String, Any?>) {
        val payload = try {
            JSONObject(data).toString()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to serialize data for $functionName", e)
            return
        }

        // The typeof guard turns the call into a silent no-op when the page has not defined the
        // function.
        val js = "if(typeof $functionName==='function'){$functionName($payload)}"

        mainHandler.post {
            webView.evaluateJavascript(js, null)
        }
    }

    companion object {
        private const val TAG = "WebViewJSEvaluator"
    }
}
