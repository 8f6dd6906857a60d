// Stand-in for Google Mobile Ads (an ad service; not rebuilt here).
// Every load succeeds and a shown ad runs showed -> dismissed, each posted to the main looper.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

internal val adsMainHandler = Handler(Looper.getMainLooper())

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Completes at once with an empty adapter status map.
        adsMainHandler.post { listener.onInitializationComplete(InitializationStatus(emptyMap())) }
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdClicked() {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

/** A plain view: a banner that loads at once and shows nothing. */
class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var destroyed = false

    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        // Always reports loaded, without checking that a size and unit id were set; the real
        // loadAd throws without them and can fail to load.
        adsMainHandler.post { if (!destroyed) adListener?.onAdLoaded() }
    }

    fun pause() {}

    fun destroy() {
        destroyed = true
    }
}

/** Runs a full-screen ad: showed, then [between] (the reward), then dismissed. */
internal fun runFullScreenAd(activity: Activity, callback: FullScreenContentCallback?, between: () -> Unit = {}) {
    adsMainHandler.post {
        callback?.onAdShowedFullScreenContent()
        between()
        callback?.onAdDismissedFullScreenContent()
    }
}
