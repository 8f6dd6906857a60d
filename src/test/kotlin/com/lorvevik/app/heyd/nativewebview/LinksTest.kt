/*
 * Checks where URLs end up: deep link intents at start and on new intents, popup windows opened by
 * the page, and links clicked in the main page. A link the app keeps is judged by the WebView's
 * last loaded URL, and a link it sends outside by an ACTION_VIEW intent started on the activity.
 * request builds a minimal main-frame GET with a gesture for the clients'
 * shouldOverrideUrlLoading. windowMessage wraps a WebViewTransport the way the WebView hands it to
 * onCreateWindow.
 */
package com.lorvevik.app.heyd.nativewebview

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Deep links, popups and links from the pages. */
class LinksTest : AppTest() {
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun windowMessage(transport: WebView.WebViewTransport) = Message.obtain(Handler(Looper.getMainLooper()), 1, transport)

    /**
     * Consumes the next started intent and returns its data only when it is an ACTION_VIEW,
     * otherwise null.
     */
    private fun openedOutside(): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun deepLinksOnStartAndOnNewIntent() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("glaze://chat?id=42"))).setup()
        idle()
        assertEquals("https://app.example/chat/42", shadowOf(webView).lastLoadedUrl)

        // The path query is decoded, so shop%2Fitem loads /shop/item; an https link on the m.
        // subdomain is loaded in the page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("heyd://webview?path=shop%2Fitem")))
        assertEquals("https://app.example/shop/item", shadowOf(webView).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.app.example/event")))
        assertEquals("https://m.app.example/event", shadowOf(webView).lastLoadedUrl)

        // A url query pointing to another site is opened outside, and the page keeps its last URL.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("glaze://webview?url=https%3A%2F%2Fnews.example%2Fa")))
        assertEquals("https://news.example/a", openedOutside())
        assertEquals("https://m.app.example/event", shadowOf(webView).lastLoadedUrl)

        // A deeplink_path extra is handled like a VIEW intent's data.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("deeplink_path", "glaze://mypage"))
        assertEquals("https://app.example/mypage", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun popupOpensClosesAndSendsNonWebLinksOutside() {
        val chrome = shadowOf(webView).webChromeClient
        val transport = WebView(activity).WebViewTransport()
        // onCreateWindow answers true and places the new popup in the transport, where the page
        // would pick it up.
        assertTrue(chrome.onCreateWindow(webView, false, true, windowMessage(transport)))
        val popup = activity.activePopupWebView!!
        assertSame(popup, transport.webView)

        val popupClient = shadowOf(popup).webViewClient
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("https://accounts.example/login")))
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("intent://pay#Intent;end")))
        assertEquals("intent://pay#Intent;end", openedOutside())

        // window.close() in the popup
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        idle()
        assertNull(activity.activePopupWebView)
        assertTrue(shadowOf(popup).wasDestroyCalled())

        // Back closes a popup before leaving the page.
        chrome.onCreateWindow(webView, false, true, windowMessage(WebView(activity).WebViewTransport()))
        // Back only closes the open popup; the activity keeps running.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertNull(activity.activePopupWebView)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun mainPageLinksOtherSchemesAndTrackingLinksOpenOutside() {
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/shop")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0101234")))
        assertEquals("tel:0101234", openedOutside())
        // This tracking link is sent outside even though it uses https, unlike links on the base
        // host.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://go.abr.ge/xyz")))
        assertEquals("https://go.abr.ge/xyz", openedOutside())
    }
}
