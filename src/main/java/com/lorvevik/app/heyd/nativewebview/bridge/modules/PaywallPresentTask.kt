/*
 * Wraps one presentOffering call in a Runnable so it can be posted to the main thread. On success
 * it resumes nothing and leaves that to whatever listener the activity holds; only a thrown
 * exception ends the wait here.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.util.Log

import com.lorvevik.app.heyd.nativewebview.MainActivity
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Task to present paywall on UI thread.
 * On failure, clears the result listener and resumes with a cancelled result.
 */
internal class PaywallPresentTask(
    private val module: PurchaseBridgeModule,
    private val offering: Offering,
    private val continuation: CancellableContinuation<PaywallResult>,
    private val mainActivity: MainActivity
) : Runnable {
    override fun run() {
        try {
            module.paywallPresenter.presentOffering(offering)
        } catch (e: Exception) {
            Log.e("PurchaseBridge", "Failed to present paywall", e)
            // The isActive check skips a continuation that is already resumed or cancelled,
            // because resuming it twice throws.
            if (continuation.isActive) {
                mainActivity.paywallResultListener = NoOpPaywallResultListener
                continuation.resume(PaywallResult.Cancelled)
            }
        }
    }
}
