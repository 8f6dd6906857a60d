package com.lorvevik.app.heyd.nativewebview.purchase

import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.models.Transaction
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult

/**
 * Presents a RevenueCat paywall (Activity-based) and maps the result back
 * to a web-layer-friendly `Map<String, Any?>` for the JS bridge.
 *
 * Presentation goes through PaywallActivity via [PaywallActivityLauncher].
 */
class PaywallPresenter(private val launcher: PaywallActivityLauncher) {

    companion object {
        private const val TAG = "PaywallPresenter"

        /** Whether the premium entitlement in the CustomerInfo is active. */
        private fun isPremiumActive(customerInfo: CustomerInfo): Boolean =
            RevenueCatService.findPremiumEntitlement(customerInfo)?.isActive == true

        /**
         * Extract product + transaction identifiers from the customer info.
         *
         * For one-time purchases the relevant info lives in
         * `nonSubscriptionTransactions`. Otherwise it is taken from
         * `entitlements.active` → the most recently purchased active entitlement.
         *
         * Returns a Pair of (productIdentifier, transactionIdentifier) — either may be
         * null when the information is not available.
         */
        private fun extractPurchasedIdentifiers(customerInfo: CustomerInfo): Pair<String?, String?> {
            // 1. Consumables / non-subscription transactions
            val latestConsumable: Transaction? = customerInfo.nonSubscriptionTransactions
                .maxByOrNull { it.purchaseDate }
            // A one-time transaction wins whenever any exists, even if a subscription was bought
            // later; among them, the one with the latest purchaseDate is picked.
            if (latestConsumable != null) {
                return latestConsumable.productIdentifier to latestConsumable.transactionIdentifier
            }

            // 2. Active subscriptions / non-consumable entitlements
            val active: EntitlementInfo? = customerInfo.entitlements.active.values
                .maxByOrNull { it.latestPurchaseDate }
            // Entitlements give no transaction identifier here, so the second value is always null
            // on this path. Both values are null when nothing is active.
            return active?.productIdentifier to null
        }

        /**
         * Maps a [PaywallResult] to a `Map<String, Any?>` for the JS bridge.
         * Logs result for debugging.
         */
        fun resultToWebMap(result: PaywallResult): Map<String, Any?> = when (result) {
            is PaywallResult.Purchased -> {
                // Purchased and Restored send the same keys and differ only in the purchased and
                // restored flags.
                val isActive = isPremiumActive(result.customerInfo)
                val (productId, txId) = extractPurchasedIdentifiers(result.customerInfo)
                Log.d(TAG, "Paywall result: Purchased, isActive=$isActive, productId=$productId, transactionId=$txId")
                mapOf(
                    "success" to true,
                    "purchased" to true,
                    "cancelled" to false,
                    "restored" to false,
                    "isActive" to isActive,
                    "originalAppUserId" to result.customerInfo.originalAppUserId,
                    "productId" to productId,
                    "transactionId" to txId
                )
            }

            is PaywallResult.Restored -> {
                val isActive = isPremiumActive(result.customerInfo)
                // Restores reuse the same extraction, so productId can name an earlier purchase
                // rather than anything bought in this session.
                val (productId, txId) = extractPurchasedIdentifiers(result.customerInfo)
                Log.d(TAG, "Paywall result: Restored, isActive=$isActive")
                mapOf(
                    "success" to true,
                    "purchased" to false,
                    "cancelled" to false,
                    "restored" to true,
                    "isActive" to isActive,
                    "originalAppUserId" to result.customerInfo.originalAppUserId,
                    "productId" to productId,
                    "transactionId" to txId
                )
            }

            is PaywallResult.Cancelled -> {
                Log.d(TAG, "Paywall result: Cancelled")
                // Cancelled and Error maps leave out originalAppUserId, productId and
                // transactionId. They report isActive false without consulting any customer info.
                mapOf(
                    "success" to false,
                    "purchased" to false,
                    "cancelled" to true,
                    "restored" to false,
                    "isActive" to false,
                    "error" to "cancelled"
                )
            }

            is PaywallResult.Error -> {
                val message = result.error.message
                Log.w(TAG, "Paywall result: Error — $message")
                // An empty SDK message becomes "paywall_error", so the error key is never blank.
                mapOf(
                    "success" to false,
                    "purchased" to false,
                    "cancelled" to false,
                    "restored" to false,
                    "isActive" to false,
                    "error" to message.ifEmpty { "paywall_error" }
                )
            }
        }
    }

    /** Launch paywall with a specific offering. */
    fun presentOffering(offering: Offering) {
        Log.d(TAG, "presentOffering: ${offering.identifier}")
        // Nothing comes back from this call; the outcome reaches the launcher's result handler
        // later as a PaywallResult.
        launcher.launch(offering)
    }

    /** Launch paywall for the current offering. */
    fun presentCurrent() {
        Log.d(TAG, "presentCurrent")
        // With no offering given, the launcher falls back to the current offering.
        launcher.launch()
    }
}
