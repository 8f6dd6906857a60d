// Stand-in for RevenueCat's paywall UI (a billing service; not rebuilt here).
// A launched paywall shows nothing and answers Cancelled (posted to the main looper).
package com.revenuecat.purchases.ui.revenuecatui.activity

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.PurchasesError

sealed class PaywallResult {
    object Cancelled : PaywallResult()
    data class Purchased(val customerInfo: CustomerInfo) : PaywallResult()
    data class Restored(val customerInfo: CustomerInfo) : PaywallResult()
    data class Error(val error: PurchasesError) : PaywallResult()
}

fun interface PaywallResultHandler {
    fun onActivityResult(result: PaywallResult)
}

class PaywallActivityLauncher(activity: ComponentActivity, private val resultHandler: PaywallResultHandler) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The offering is ignored and no activity starts, unlike the SDK.
     */
    fun launch(offering: Offering? = null) {
        mainHandler.post { resultHandler.onActivityResult(PaywallResult.Cancelled) }
    }
}
