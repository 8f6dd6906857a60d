/*
 * Connects the activity's paywall callback to a suspended coroutine. The first delivered result
 * resumes it, and the isActive guard ignores later results or a cancelled continuation.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting continuation with the delivered paywall result. */
internal class PaywallResultListener(
    private val continuation: CancellableContinuation<PaywallResult>
) : (PaywallResult) -> Unit {
    override fun invoke(paywallResult: PaywallResult) {
        if (continuation.isActive) continuation.resume(paywallResult)
    }
}
