/*
 * Follows the real launch path: SplashActivity is built, and its started intent is handed to a
 * fresh MainActivity. The page callbacks are then run by hand, because Robolectric does not load
 * pages. Finally it sends one probe per handler module and expects each reply to carry no error.
 */
package com.lorvevik.app.heyd.nativewebview

import android.content.Intent
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeJavaScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app's start, SplashActivity → MainActivity with the page, shim and bridge. */
class AppStartTest : AppTest() {
    @Test
    fun splashOpensMainWhichLoadsThePageWithTheBridge() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        idle()
        val page = shadowOf(webView)
        assertEquals("https://app.example", page.lastLoadedUrl)
        // Both page callbacks are fired so the shim gets injected; the test expects at least two
        // recorded evaluations of BRIDGE_SHIM.
        page.webViewClient.onPageStarted(webView, page.lastLoadedUrl, null)
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        assertTrue(RecordingWebView.evaluated.count { it == BridgeJavaScript.BRIDGE_SHIM } >= 2)

        // One handler of each registered module answers without an error.
        val probes = listOf("isLoggedIn", "dismissPurchaseLoading", "isRewardAdReady", "setUserId", "getAllNotificationSettings",
            "isKorea", "isOfferwallReady", "isInAppReviewAvailable", "postMessage", "isNativeApp")
        // The println lines only report progress to the test output; they assert nothing.
        println("Started: loaded ${page.lastLoadedUrl}; NativeBridge=${page.getJavascriptInterface("NativeBridge")?.javaClass?.simpleName}")
        for (handler in probes) {
            val reply = call(handler)
            assertNull("$handler: ${reply.error}", reply.error)
            println("  $handler -> ${reply.result}")
        }
    }
}
