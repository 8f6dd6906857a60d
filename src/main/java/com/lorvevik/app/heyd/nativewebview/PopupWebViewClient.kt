/*
 * Popup WebView client that hands non-web links to the activity's external opener and lets the
 * WebView load http and https links itself.
 */
package com.lorvevik.app.heyd.nativewebview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {
    // Popup 內頁若導向非 http/https 的連結，直接交給外部 App 處理。
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false

        // A null scheme also counts as non-web, because null is not in the list. For example,
        // "tel:123" is handed off and the method returns true.
        if (url.scheme?.lowercase() !in listOf("http", "https")) {
            activity.openExternal(url.toString())
            return true
        }

        return false
    }
}
