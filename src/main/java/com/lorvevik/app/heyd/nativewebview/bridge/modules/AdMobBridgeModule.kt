/*
 * Connects JS bridge calls for banner, interstitial and rewarded ads to AdMobService and gives JS
 * a small result map for each call. handle maps each name in handlerNames to one private handler.
 * Several names share one action: loadRewardAd matches loadRewardedAd, and showRewardAd and
 * playRewardAd match showRewardedAd. The constructor sends rewarded-ad events from the service to
 * the page's window.onRewardAdResult. setAdBottomPadding skips the service and writes a CSS
 * variable into the WebView on the main thread.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.lorvevik.app.heyd.nativewebview.ad.AdMobService
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.WebViewJSEvaluator
import org.json.JSONObject

/**
 * AdMob 광고 브릿지 모듈.
 * JS에서 callHandler("loadBannerAd" / "showInterstitialAd" / "showRewardedAd" / "setAdBottomPadding") 호출을 처리한다.
 */
class AdMobBridgeModule(
    private val adService: AdMobService,
    private val jsEvaluator: WebViewJSEvaluator,
    private val bannerContainer: FrameLayout,
    private val webView: WebView
) : BridgeModule {

    companion object {
        private const val TAG = "AdMobBridge"
    }

    /**
     * Every name here has a branch in handle. A new handler needs an entry both here and in that
     * when.
     */
    override val handlerNames = setOf(
        "loadBannerAd", "hideBannerAd", "loadInterstitialAd", "showInterstitialAd",
        "loadRewardedAd", "showRewardedAd", "loadRewardAd", "showRewardAd", "isRewardAdReady", "playRewardAd",
        "setAdBottomPadding"
    )

    /**
     * Handle is a suspend function and can run on any thread the caller uses. WebView calls must
     * run on the UI thread, so they are posted through this main-looper Handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The callback is set once, at construction, by overwriting adService.onAdEvent. Events reach
     * window.onRewardAdResult only while this assignment is still in place.
     */
    init {
        // 보상형 광고 이벤트를 JS로 전달
        adService.onAdEvent = { data ->
            jsEvaluator.callJSFunction("window.onRewardAdResult", data)
        }
    }

    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        // An unknown name throws IllegalArgumentException instead of returning null.
        return when (handlerName) {
            "loadBannerAd" -> handleLoadBannerAd()
            "hideBannerAd" -> handleHideBannerAd()
            "loadInterstitialAd" -> handleLoadInterstitialAd()
            "showInterstitialAd" -> handleShowInterstitialAd()
            "loadRewardedAd" -> handleLoadRewardedAd()
            "loadRewardAd" -> handleLoadRewardedAd()
            "showRewardedAd" -> handleShowRewardedAd(args)
            "showRewardAd" -> handleShowRewardedAd(args)
            "isRewardAdReady" -> handleIsRewardAdReady()
            "playRewardAd" -> handleShowRewardedAd(args)
            "setAdBottomPadding" -> handleSetAdBottomPadding(args)
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    private fun handleLoadBannerAd(): Any {
        adService.loadBannerAd(bannerContainer)
        return mapOf("success" to true)
    }

    private fun handleHideBannerAd(): Any {
        adService.hideBannerAd(bannerContainer)
        return mapOf("success" to true)
    }

    private fun handleLoadInterstitialAd(): Any {
        adService.loadInterstitialAd()
        return mapOf("success" to true)
    }

    private fun handleShowInterstitialAd(): Any {
        // Here success tells JS whether the service actually showed the ad. The load handlers
        // always report true without waiting for the load result.
        val shown = adService.showInterstitialAd()
        return mapOf("success" to shown)
    }

    private fun handleLoadRewardedAd(): Any {
        adService.loadRewardedAd()
        return mapOf("success" to true)
    }

    private fun handleShowRewardedAd(args: List<Any?>): Any {
        val params = parseParams(args)
        // A missing or blank userId becomes null. For example, {"userId":"  "} passes null to
        // showRewardedAd.
        val userId = params.optString("userId").takeIf { it.isNotBlank() }
        val shown = adService.showRewardedAd(userId)
        return mapOf("success" to shown)
    }

    private fun handleIsRewardAdReady(): Any {
        return mapOf("ready" to adService.isRewardedReady())
    }

    private fun handleSetAdBottomPadding(args: List<Any?>): Any {
        val params = parseParams(args)
        // A missing or non-numeric height falls back to 0. A height of 50 produces the script
        // setProperty('--ad-bottom','50px').
        val height = params.optInt("height", 0)
        // --ad-bottom CSS 변수만 설정
        val script = "document.documentElement.style.setProperty('--ad-bottom','${height}px')"
        // post returns at once, so success:true is returned before the script has run in the page.
        mainHandler.post {
            webView.evaluateJavascript(script, null)
        }
        return mapOf("success" to true)
    }

    /**
     * Accepts a JSONObject, a Map or a JSON string. Empty args, another type or an unparsable
     * string give an empty JSONObject, so the opt* defaults in the callers apply.
     */
    private fun parseParams(args: List<Any?>): JSONObject {
        val firstArg = args.firstOrNull()
        if (firstArg is JSONObject) return firstArg
        if (firstArg is Map<*, *>) return JSONObject(firstArg)
        if (firstArg is String) {
            return try {
                JSONObject(firstArg)
            } catch (_: Exception) {
                JSONObject()
            }
        }
        return JSONObject()
    }
}
