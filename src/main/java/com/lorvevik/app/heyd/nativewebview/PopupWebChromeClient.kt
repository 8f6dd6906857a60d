/*
 * Chrome client for popup WebViews that supplies the activity's transparent video poster and syncs
 * page-initiated window.close() with the activity's popup state.
 */
package com.lorvevik.app.heyd.nativewebview

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class PopupWebChromeClient(
    private val activity: MainActivity,
) : WebChromeClient() {
    override fun getDefaultVideoPoster(): Bitmap? = activity.getTransparentVideoPoster()

    // 讓 popup 內頁若主動 window.close()，能和 native 的 activePopupWebView 狀態同步清場。
    override fun onCloseWindow(window: WebView?) {
        val target = window ?: activity.activePopupWebView
        // A window other than the active popup is ignored. When both are null, target is null and
        // the safe call posts nothing.
        if (target == null || target === activity.activePopupWebView) {
            target?.post { activity.closeActivePopup() }
        }
    }
}
