/*
 * Drives the ad bridge handlers through call. It checks the banner container's visibility and
 * children, and the events passed to window.onRewardAdResult. Ad loading and showing finish
 * asynchronously, so each test waits for an expected event before asserting on order or state.
 */
package com.lorvevik.app.heyd.nativewebview

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Banner, interstitial and rewarded ads. */
class AdsTest : AppTest() {
    /**
     * Only the event name of each recorded onRewardAdResult payload, in the order received.
     */
    private val adEvents get() = events("window.onRewardAdResult").map { it.getString("event") }

    @Test
    fun bannerShowsAfterLoadAndHides() {
        val container: FrameLayout = activity.findViewById(R.id.bannerContainer)
        // The banner is hidden before any load.
        assertEquals(View.GONE, container.visibility)
        assertTrue(call("loadBannerAd").map.getBoolean("success"))
        // takeIf { it } maps false to null, so the waited block yields a value only once the load
        // event is recorded.
        waitFor { adEvents.contains("onBannerAdLoaded").takeIf { it } }
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)

        call("hideBannerAd")
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)

        call("setAdBottomPadding", mapOf("height" to 50))
        // Padding reaches the page as script: height 50 must produce exactly this CSS variable
        // call with "50px".
        waitFor { RecordingWebView.evaluated.firstOrNull { it == "document.documentElement.style.setProperty('--ad-bottom','50px')" } }
    }

    @Test
    fun interstitialShowsOnlyWhenLoaded() {
        // Showing before any load must fail.
        assertFalse(call("showInterstitialAd").map.getBoolean("success"))
        call("loadInterstitialAd")
        waitFor { adEvents.contains("onInterstitialAdLoaded").takeIf { it } }
        assertTrue(call("showInterstitialAd").map.getBoolean("success"))
        waitFor { adEvents.contains("onInterstitialAdDismissed").takeIf { it } }
        assertEquals(listOf("onInterstitialAdLoaded", "onInterstitialAdShowed", "onInterstitialAdDismissed"), adEvents)
        // Each ad shows once.
        assertFalse(call("showInterstitialAd").map.getBoolean("success"))
    }

    @Test
    fun rewardedAdGrantsItsRewardThroughEveryAlias() {
        assertFalse(call("isRewardAdReady").map.getBoolean("ready"))
        assertFalse(call("playRewardAd").map.getBoolean("success"))
        // Three load/show name pairs cover every alias. evaluated is cleared each round, and the
        // event list checked afterwards must hold only that round's four events.
        for ((load, show) in listOf("loadRewardedAd" to "showRewardedAd", "loadRewardAd" to "showRewardAd", "loadRewardAd" to "playRewardAd")) {
            RecordingWebView.evaluated.clear()
            call(load)
            waitFor { call("isRewardAdReady").map.getBoolean("ready").takeIf { it } }
            assertTrue(call(show, mapOf("userId" to "u1")).map.getBoolean("success"))
            waitFor { adEvents.contains("onAdDismissed").takeIf { it } }
            assertEquals(listOf("onAdLoaded", "onAdShowed", "onUserEarnedReward", "onAdDismissed"), adEvents)
            // Index 2 is the onUserEarnedReward payload, which must carry a reward amount of 10.
            assertEquals(10, events("window.onRewardAdResult")[2].getInt("rewardAmount"))
        }
    }
}
