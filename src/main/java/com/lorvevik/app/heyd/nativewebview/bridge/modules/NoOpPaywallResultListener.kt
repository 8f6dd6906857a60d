/*
 * Accepts any paywall result and drops it, so it can replace a listener without resuming anything.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult

/** No-op paywall result listener. */
internal object NoOpPaywallResultListener : (PaywallResult) -> Unit {
    override fun invoke(paywallResult: PaywallResult) {}
}
