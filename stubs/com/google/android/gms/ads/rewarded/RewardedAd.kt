// Stand-in for Google Mobile Ads rewarded ads (an ad service; not rebuilt here).
// A shown ad grants the stand-in's fixed test reward between showed and dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.adsMainHandler
import com.google.android.gms.ads.runFullScreenAd

class RewardItem internal constructor(val type: String, val amount: Int)

class ServerSideVerificationOptions private constructor(val customData: String?) {
    class Builder {
        private var customData: String? = null
        fun setCustomData(data: String): Builder = apply { customData = data }
        fun build(): ServerSideVerificationOptions = ServerSideVerificationOptions(customData)
    }
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {}

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        runFullScreenAd(activity, fullScreenContentCallback) { listener.onUserEarnedReward(RewardItem("test_reward", 10)) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Loading always succeeds on the next main-loop turn and ignores the ad unit and
            // request, unlike Google Mobile Ads, which fetches an ad and can call
            // onAdFailedToLoad.
            adsMainHandler.post { callback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
