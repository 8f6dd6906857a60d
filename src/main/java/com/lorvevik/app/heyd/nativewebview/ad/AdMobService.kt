/*
 * Wraps the Google Mobile Ads SDK for one activity: a banner placed into a caller-given container,
 * plus interstitial and rewarded ads that are loaded first and shown later. Each load stores its
 * ad in a field, and the dismiss or show-failure callback clears it, so a fresh load is needed
 * before every show. A single isShowingAd flag covers both full-screen kinds, so only one of them
 * can be started at a time. Every outcome goes to onAdEvent as a map with an "event" key, always
 * invoked on the UI thread.
 */
package com.lorvevik.app.heyd.nativewebview.ad

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions

/**
 * AdMob 廣告服務類別 (Android)
 * 
 * 使用方式：
 * 1. 初始化：
 *    val adMobService = AdMobService(activity)
 *    adMobService.initialize()
 * 
 * 2. 載入並顯示廣告：
 *    adMobService.loadInterstitialAd()
 *    adMobService.showInterstitialAd()
 */
class AdMobService(private val activity: Activity) {

    companion object {
        private const val TAG = "AdMobService"
    }

    // Banner Ad View
    private var bannerAdView: AdView? = null

    // Interstitial Ad
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set when an interstitial or rewarded show starts, and cleared only by that ad's dismiss or
     * show-failure callback. Both show methods refuse to start while it is true.
     */
    private var isShowingAd = false

    // Rewarded Ad
    private var rewardedAd: RewardedAd? = null

    // Event callback
    var onAdEvent: ((Map<String, Any?>) -> Unit)? = null

    /**
     * 初始化 AdMob SDK
     */
    fun initialize() {
        // The completion callback only logs each adapter's status; nothing in this class waits for
        // it.
        MobileAds.initialize(activity) { initializationStatus ->
            Log.d(TAG, "SDK initialized: ${initializationStatus.adapterStatusMap}")
        }
    }

    // ============================================
    // Banner Ad
    // ============================================

    /**
     * 載入並顯示 Banner 廣告到指定容器
     * @param container 用來放置 Banner 的 FrameLayout
     */
    fun loadBannerAd(container: FrameLayout) {
        val bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID"
        // An empty unit ID returns before anything is touched, so an existing banner stays
        // attached and visible.
        if (bannerAdUnitId.isEmpty()) {
            Log.w(TAG, "Missing banner ad unit ID")
            return
        }

        // The previous banner is removed and destroyed first, so repeated loads leave one AdView
        // in the container instead of stacking them.
        bannerAdView?.let { oldAdView ->
            container.removeView(oldAdView)
            oldAdView.destroy()
        }

        val newAdView = AdView(activity)
        newAdView.adUnitId = bannerAdUnitId
        newAdView.setAdSize(AdSize.BANNER)

        newAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.d(TAG, "Banner loaded")
                // The container becomes visible only after a successful fill; hideBannerAd sets it
                // back to GONE.
                container.visibility = View.VISIBLE
                sendEvent(mapOf("event" to "onBannerAdLoaded"))
            }

            // A failed load leaves the new AdView attached and the container's visibility as it
            // was.
            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.e(TAG, "Banner load failed: ${error.code} - ${error.message}")
                sendEvent(
                    mapOf(
                        "event" to "onBannerAdFailed",
                        "errorCode" to error.code,
                        "errorMessage" to error.message
                    )
                )
            }

            override fun onAdClicked() {
                sendEvent(mapOf("event" to "onBannerAdClicked"))
            }
        }

        // Full width, with height wrapping the ad's own size, which for AdSize.BANNER is 320x50
        // dp.
        container.addView(
            newAdView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        newAdView.loadAd(AdRequest.Builder().build())
        // Stored so that hideBannerAd, destroy or the next loadBannerAd can reach this view.
        bannerAdView = newAdView
    }

    /**
     * 隱藏/移除 Banner 廣告
     * @param container 放置 Banner 的 FrameLayout
     */
    fun hideBannerAd(container: FrameLayout) {
        // With no banner, only the field reset and GONE still run, so calling hide twice changes
        // nothing more.
        bannerAdView?.let { adView ->
            adView.pause()
            container.removeView(adView)
            adView.destroy()
        }
        bannerAdView = null
        container.visibility = View.GONE
    }

    // ============================================
    // Interstitial Ad
    // ============================================

    /**
     * 載入 Interstitial 廣告
     */
    fun loadInterstitialAd() {
        val interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        if (interstitialAdUnitId.isEmpty()) {
            Log.w(TAG, "Missing interstitial ad unit ID")
            return
        }

        val adRequest = AdRequest.Builder().build()
        
        // The load is asynchronous. showInterstitialAd returns false until onAdLoaded stores the
        // ad. A failed reload clears any ad loaded earlier.
        InterstitialAd.load(
            activity,
            interstitialAdUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(TAG, "Interstitial loaded")
                    interstitialAd = ad
                    sendEvent(mapOf("event" to "onInterstitialAdLoaded"))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.e(TAG, "Interstitial load failed: ${error.code} - ${error.message}")
                    interstitialAd = null
                    sendEvent(
                        mapOf(
                            "event" to "onInterstitialAdFailed",
                            "errorCode" to error.code,
                            "errorMessage" to error.message
                        )
                    )
                }
            }
        )
    }

    /**
     * 顯示 Interstitial 廣告
     * @return true 如果廣告已準備好並開始顯示，false 如果廣告尚未準備好
     */
    fun showInterstitialAd(): Boolean {
        // Returns false with no ad loaded, or while any full-screen ad, interstitial or rewarded,
        // is showing; in both cases no state changes.
        val ad = interstitialAd ?: return false
        if (isShowingAd) return false

        // Set before show, so a second call made before any callback fires is refused.
        isShowingAd = true

        // The callback is attached before show, so no show event is missed.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                isShowingAd = false
                interstitialAd = null  // 每個 InterstitialAd 只能 show 一次
                sendEvent(mapOf("event" to "onInterstitialAdDismissed"))
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                isShowingAd = false
                interstitialAd = null  // 顯示失敗同樣要清掉，避免下次重複使用
                sendEvent(
                    mapOf(
                        "event" to "onInterstitialAdShowFailed",
                        "errorCode" to error.code,
                        "errorMessage" to error.message
                    )
                )
            }

            // Only reports the event; the flag stays set until dismissal or show failure.
            override fun onAdShowedFullScreenContent() {
                sendEvent(mapOf("event" to "onInterstitialAdShowed"))
            }
        }

        ad.show(activity)
        // True means showing has started, not that it succeeded. A failure arrives later through
        // onAdFailedToShowFullScreenContent.
        return true
    }

    /**
     * 檢查 Interstitial 廣告是否已準備好
     */
    fun isInterstitialReady(): Boolean {
        // Same two conditions as the early returns in showInterstitialAd, so true means a show
        // call would start.
        return interstitialAd != null && !isShowingAd
    }

    // ============================================
    // Rewarded Ad
    // ============================================

    /**
     * 載入 Rewarded 廣告
     */
    fun loadRewardedAd() {
        val rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID"
        if (rewardedAdUnitId.isEmpty()) {
            Log.w(TAG, "Missing rewarded ad unit ID")
            return
        }

        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(
            activity,
            rewardedAdUnitId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "Rewarded ad loaded")
                    rewardedAd = ad
                    // Rewarded events use unprefixed names such as onAdLoaded and onAdDismissed,
                    // while interstitial ones carry the Interstitial prefix. Listeners tell the
                    // two kinds apart by these names.
                    sendEvent(mapOf("event" to "onAdLoaded"))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.e(TAG, "Rewarded load failed: ${error.code} - ${error.message}")
                    rewardedAd = null
                    sendEvent(
                        mapOf(
                            "event" to "onAdLoadFailed",
                            "errorCode" to error.code,
                            "errorMessage" to error.message
                        )
                    )
                }
            }
        )
    }

    /**
     * 顯示 Rewarded 廣告
     * @param userId 用戶 ID（用於 SSV 驗證）
     * @return true 如果廣告已準備好並開始顯示，false 如果廣告尚未準備好
     */
    fun showRewardedAd(userId: String? = null): Boolean {
        val ad = rewardedAd ?: return false
        if (isShowingAd) return false

        // A null, empty or whitespace-only userId skips verification options. Otherwise the ID is
        // passed as custom data unchanged; for example, "u42" is sent as "u42".
        if (!userId.isNullOrBlank()) {
            val ssvOptions = ServerSideVerificationOptions.Builder()
                .setCustomData(userId)
                .build()
            ad.setServerSideVerificationOptions(ssvOptions)
        }

        isShowingAd = true

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                isShowingAd = false
                rewardedAd = null
                sendEvent(mapOf("event" to "onAdDismissed"))
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                isShowingAd = false
                rewardedAd = null
                sendEvent(
                    mapOf(
                        "event" to "onAdShowFailed",
                        "errorCode" to error.code,
                        "errorMessage" to error.message
                    )
                )
            }

            override fun onAdShowedFullScreenContent() {
                sendEvent(mapOf("event" to "onAdShowed"))
            }
        }

        // The reward callback is independent of dismissal. A listener can receive
        // onUserEarnedReward as well as onAdDismissed for one show.
        ad.show(activity) { rewardItem ->
            sendEvent(
                mapOf(
                    "event" to "onUserEarnedReward",
                    "rewardType" to rewardItem.type,
                    "rewardAmount" to rewardItem.amount
                )
            )
        }

        return true
    }

    /**
     * 檢查 Rewarded 廣告是否已準備好
     */
    fun isRewardedReady(): Boolean {
        return rewardedAd != null && !isShowingAd
    }

    /**
     * 釋放所有廣告資源
     */
    fun destroy() {
        // Unlike hideBannerAd, this destroys the banner without removing it from its container or
        // changing the container's visibility.
        bannerAdView?.let { adView ->
            adView.destroy()
        }
        bannerAdView = null
        // Dropping both references makes the show methods return false until a new load completes.
        interstitialAd = null
        rewardedAd = null
    }

    /**
     * 在 UI thread 發送事件
     */
    private fun sendEvent(data: Map<String, Any?>) {
        // Whatever thread the SDK calls back on, onAdEvent runs on the UI thread. The listener is
        // read when the posted block runs, not when sendEvent is called.
        activity.runOnUiThread {
            onAdEvent?.invoke(data)
        }
    }
}
