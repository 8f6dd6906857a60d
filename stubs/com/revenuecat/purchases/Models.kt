// Stand-in for the RevenueCat SDK's customer and offering models (a billing service; not rebuilt here).
package com.revenuecat.purchases

import android.net.Uri
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.Transaction
import java.util.Date

class EntitlementInfo(
    val identifier: String,
    val isActive: Boolean,
    val willRenew: Boolean,
    val productIdentifier: String,
    val latestPurchaseDate: Date,
    val expirationDate: Date? = null,
    val unsubscribeDetectedAt: Date? = null,
    val billingIssueDetectedAt: Date? = null,
)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo>
        get() = all.filterValues { it.isActive }
}

class CustomerInfo(
    val entitlements: EntitlementInfos,
    val activeSubscriptions: Set<String>,
    val nonSubscriptionTransactions: List<Transaction>,
    val originalAppUserId: String,
    val managementURL: Uri?,
)

/**
 * Only three of the SDK's package types; it also has LIFETIME, SIX_MONTH and others.
 */
enum class PackageType { WEEKLY, MONTHLY, ANNUAL }

class Package(val identifier: String, val packageType: PackageType, val product: StoreProduct)

class Offering(
    val identifier: String,
    val availablePackages: List<Package>,
    val metadata: Map<String, Any> = emptyMap(),
) {
    /**
     * The SDK's Offering also has annual, weekly and similar shortcuts.
     */
    val monthly: Package?
        get() = availablePackages.firstOrNull { it.packageType == PackageType.MONTHLY }
}

class Offerings(val current: Offering?, val all: Map<String, Offering>)
