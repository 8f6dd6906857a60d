/*
 * Exercises the service handlers other than sign-in through the bridge, on the activity that
 * AppTest starts: country detection, the offerwall screens, in-app review and the store listing,
 * app info, sharing, image saving and the activity's own lifecycle work. Handlers that start
 * another activity are checked by reading shadowOf(activity).nextStartedActivity, which also
 * consumes that intent. Results that arrive later, such as the Tapjoy log line, window events and
 * the offerwall reply, are polled with waitFor or awaitEvent.
 */
package com.lorvevik.app.heyd.nativewebview

import android.content.Intent
import android.view.WindowManager
import com.lorvevik.app.heyd.nativewebview.offerwall.OfferwallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale

/** Country, offerwall, Tapjoy, review, app info and share, Airbridge, lifecycle. */
class AppServicesTest : AppTest() {
    @Test
    fun countryComesFromTheLocaleWhenDetectionFails() {
        // Under the test's default locale the country code comes from Locale with source "locale",
        // the user counts as overseas and isKorea is false.
        val info = call("getCountryInfo").map
        assertEquals(Locale.getDefault().country, info.getString("code"))
        assertEquals("locale", info.getString("source"))
        assertTrue(info.getBoolean("isOverseas"))
        assertTrue(call("refreshCountryInfo").map.getBoolean("success"))
        assertEquals(false, call("isKorea").result)
    }

    @Test
    fun offerwallOpensForTheLinkedUserAndResolvesWhenClosed() {
        // Without a linked user the offerwall refuses with login_required, even though
        // isOfferwallReady already reports ready.
        assertEquals("login_required", call("openOfferwall").map.getString("error"))
        assertTrue(call("isOfferwallReady").map.getBoolean("ready"))

        // The message is posted directly rather than through call, because the reply to cb_800
        // only comes once the offerwall activity closes, and call would wait for a reply that
        // cannot come while it stays open. The space in "user 1" is form-encoded, so the loaded
        // URL ends in user_id=user+1.
        call("onUserLogin", "user 1")
        post("""{"callbackId":"cb_800","handlerName":"openOfferwall","args":[]}""")
        val opened = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(OfferwallActivity::class.java.name, opened.component?.className)
        val offerwall = Robolectric.buildActivity(OfferwallActivity::class.java, opened).setup()
        assertTrue(shadowOf(offerwall.get().findViewById<android.webkit.WebView>(R.id.offerwallWebView)).lastLoadedUrl.endsWith("user_id=user+1"))
        @Suppress("DEPRECATION")
        offerwall.get().onBackPressed()
        offerwall.pause().stop().destroy()
        // Closing the offerwall resolves cb_800 with env "prod" and pushes a
        // window.onRefreshDartBalance event to the page.
        assertEquals("prod", reply("cb_800").map.getString("env"))
        awaitEvent("window.onRefreshDartBalance")
    }

    @Test
    fun tapjoyOfferwallAnswersAndLogsItsResult() {
        assertTrue(call("isTapjoyReady").map.getBoolean("ready"))
        assertTrue(call("showTapjoyOfferwall").map.getBoolean("success"))
        // The Tapjoy result is only logged, under the OfferwallBridge tag, so the test polls the
        // log until the no_content line shows up.
        waitFor { ShadowLog.getLogsForTag("OfferwallBridge").firstOrNull { it.msg == "Tapjoy offerwall result: no_content" } }
    }

    @Test
    fun reviewFlowAndStoreListing() {
        assertEquals(true, call("isInAppReviewAvailable").result)
        assertTrue(call("requestInAppReview").map.getBoolean("success"))
        assertEquals(true, call("openAppStoreListing").result)
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun appInfoShareAndSaveImage() {
        val info = call("appInfo").map
        assertEquals(activity.packageName, info.getString("packageName"))
        assertEquals("4.0.1", info.getString("versionName"))
        assertEquals(1, info.getInt("versionCode"))
        assertEquals("android", info.getString("platform"))
        assertEquals(true, call("isNativeApp").result)
        assertEquals(null, call("postMessage", mapOf("command" to "event")).result)

        // A blank text is refused; a real one starts ACTION_CHOOSER wrapping an intent whose
        // EXTRA_TEXT is the shared text unchanged.
        assertFalse(call("share", " ").map.getBoolean("success"))
        assertTrue(call("share", "https://app.example/post/1").map.getBoolean("success"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://app.example/post/1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        assertFalse(call("openExternalUrl", "").map.getBoolean("success"))

        val saved = call("saveImageToGallery", "data:image/png;base64,iVBORw0KGgo=").map
        assertTrue(saved.toString(), saved.getBoolean("success"))
        assertTrue(saved.getString("uri").startsWith("content://media/"))
        assertEquals("Unsupported image source", call("saveImageToGallery", "ftp://x/y.png").map.getString("error"))
        assertFalse(call("saveImageToGallery", "data:image/png,plain").map.getBoolean("success"))
    }

    @Test
    fun lifecycleKeepsTheScreenOnAndHeartbeatsOnResume() {
        assertTrue(shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        val prefs = activity.getSharedPreferences("push_token_prefs", android.content.Context.MODE_PRIVATE)
        // The stored timestamp is removed first so the heartbeat on resume is not skipped as too
        // recent. After pause and resume it must be set again, and resume also reports a
        // subscription state event with source onResume.
        prefs.edit().remove("last_heartbeat_at").commit()
        controller.pause().resume()
        assertTrue(prefs.getLong("last_heartbeat_at", 0) > 0)
        assertEquals("onResume", awaitEvent("window.onSubscriptionStateChanged").getString("source"))
    }
}
