// Stand-in for the RevenueCat SDK (a billing service; not rebuilt here).
// Answers unpaid: no entitlements, balances 0, purchases cancelled; offerings are empty unless a test sets them.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.models.PurchaseState
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.models.Transaction
import com.revenuecat.purchases.virtualcurrencies.VirtualCurrencies
import com.revenuecat.purchases.virtualcurrencies.VirtualCurrency
import java.util.Date
import java.util.UUID

class PurchasesConfiguration private constructor(val apiKey: String) {
    class Builder(context: Context, private val apiKey: String) {
        fun build(): PurchasesConfiguration = PurchasesConfiguration(apiKey)
    }
}

enum class PurchasesErrorCode {
    StoreProblemError,
    PurchaseCancelledError,
    LogOutWithAnonymousUserError,
}

class PurchasesError(val code: PurchasesErrorCode, val message: String = code.name)

open class PurchasesException(val error: PurchasesError) : Exception(error.message) {
    val code: PurchasesErrorCode
        get() = error.code
}

class PurchasesTransactionException(error: PurchasesError, val userCancelled: Boolean) : PurchasesException(error)

class PurchaseParams private constructor(val pkg: Package) {
    class Builder(activity: Activity, private val pkg: Package) {
        fun build(): PurchaseParams = PurchaseParams(pkg)
    }
}

class PurchaseResult(val storeTransaction: StoreTransaction, val customerInfo: CustomerInfo)

class LogInResult(val customerInfo: CustomerInfo, val created: Boolean)

class Purchases private constructor() {
    /**
     * Never invoked here; the SDK calls it whenever customer info changes.
     */
    var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null

    private val anonymousId = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
    private var appUserId = anonymousId
    private val knownUserIds = mutableSetOf<String>()
    private val transactions = mutableListOf<Transaction>()

    /**
     * These attribute setters and cache resets do nothing here, unlike the SDK.
     */
    fun collectDeviceIdentifiers() {}

    fun setFirebaseAppInstanceID(firebaseAppInstanceID: String?) {}

    fun setAirbridgeDeviceID(airbridgeDeviceID: String?) {}

    fun invalidateCustomerInfoCache() {}

    fun invalidateVirtualCurrenciesCache() {}

    internal fun customerInfo(): CustomerInfo = synchronized(this) {
        CustomerInfo(EntitlementInfos(emptyMap()), emptySet(), transactions.toList(), appUserId, null)
    }

    internal fun logIn(userId: String): LogInResult = synchronized(this) {
        appUserId = userId
        LogInResult(customerInfo(), knownUserIds.add(userId))
    }

    internal fun logOut(): CustomerInfo = synchronized(this) {
        if (appUserId == anonymousId) {
            throw PurchasesException(PurchasesError(PurchasesErrorCode.LogOutWithAnonymousUserError, "The user is anonymous"))
        }
        appUserId = anonymousId
        customerInfo()
    }

    internal fun purchase(params: PurchaseParams): PurchaseResult = synchronized(this) {
        // No billing sheet is shown; the SDK hands the purchase to Google Play billing.
        if (!approveNextPurchase) {
            throw PurchasesTransactionException(PurchasesError(PurchasesErrorCode.PurchaseCancelledError, "Purchase was cancelled."), userCancelled = true)
        }
        approveNextPurchase = false
        val now = Date()
        val orderId = "GPA." + UUID.randomUUID()
        transactions += Transaction(params.pkg.product.id, orderId, now)
        PurchaseResult(StoreTransaction(orderId, UUID.randomUUID().toString(), now.time, PurchaseState.PURCHASED), customerInfo())
    }

    companion object {
        @Volatile
        private var instance: Purchases? = null

        @Volatile
        internal var offerings = Offerings(null, emptyMap())

        @Volatile
        private var approveNextPurchase = false

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "There is no singleton instance. Configure Purchases before using it."
            )

        /**
         * The configuration's API key is never sent anywhere.
         */
        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases().also { instance = it }

        /** For tests only: the offerings the dashboard would serve. */
        fun setOfferingsForTesting(value: Offerings) {
            offerings = value
        }

        /** For tests only: the next purchase is paid instead of cancelled. */
        fun approveNextPurchaseForTesting() {
            approveNextPurchase = true
        }
    }
}

suspend fun Purchases.awaitCustomerInfo(): CustomerInfo = customerInfo()

suspend fun Purchases.awaitOfferings(): Offerings = Purchases.offerings

suspend fun Purchases.awaitLogIn(appUserID: String): LogInResult = logIn(appUserID)

suspend fun Purchases.awaitLogOut(): CustomerInfo = logOut()

suspend fun Purchases.awaitPurchase(purchaseParams: PurchaseParams): PurchaseResult = purchase(purchaseParams)

/**
 * Restores nothing and returns the local customer info; the SDK queries the store.
 */
suspend fun Purchases.awaitRestore(): CustomerInfo = customerInfo()

/** The dashboard's one virtual currency, at the unpaid balance 0. */
suspend fun Purchases.awaitGetVirtualCurrencies(): VirtualCurrencies =
    VirtualCurrencies(mapOf("DRT" to VirtualCurrency("DRT", 0)))
