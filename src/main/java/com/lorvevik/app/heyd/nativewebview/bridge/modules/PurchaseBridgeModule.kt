/*
 * Connects the web page's purchase calls to RevenueCat, with a legacy store service as a fallback,
 * and answers with JSON-friendly maps or by calling named `window` callbacks in the page. `handle`
 * routes each channel name to a private handler, and `handlerNames` has to list the same names. A
 * direct purchase finds a `Package` across offerings, runs the SDK purchase and reshapes the
 * outcome for `window.purchasedApp`. The paywall channels suspend on a continuation that
 * `MainActivity` resumes through its `paywallResultListener`. The product channels merge two
 * storefront offerings, dropping repeated ids, and fall back to `InAppPurchaseService` when that
 * list is empty; every argument list is first turned into a `JSONObject` by `parseParams`.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.app.Activity
import android.util.Log
import com.lorvevik.app.heyd.nativewebview.MainActivity
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.WebViewJSEvaluator
import com.lorvevik.app.heyd.nativewebview.purchase.CustomerCenterPresenter
import com.lorvevik.app.heyd.nativewebview.purchase.InAppPurchaseService
import com.lorvevik.app.heyd.nativewebview.purchase.PaywallPresenter
import com.lorvevik.app.heyd.nativewebview.purchase.ReceiptVerificationClient
import com.lorvevik.app.heyd.nativewebview.purchase.RevenueCatService
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.awaitPurchase
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Bridge module for in-app purchases.
 * Uses [RevenueCatService] for offerings, purchases and subscription management,
 * [InAppPurchaseService] as the product fallback when RevenueCat has no products,
 * and [ReceiptVerificationClient] for backend receipt verification.
 *
 * Channels handled:
 * - purchase
 * - dismissPurchaseLoading
 * - getProducts / refreshProducts / getPromotionProducts
 * - verifyReceipt / notifyPurchaseVerified
 * - refreshDartBalance
 * - openSubscription / showPaywall / showDartPaywall / openPulsePurchase
 * - purchaseSubscriptionPackage
 * - getCustomerInfo
 * - restorePurchases
 * - getVirtualCurrencyBalance
 * - getSubscriptionProduct
 * - showCustomerCenter
 */
class PurchaseBridgeModule(
    private val activity: Activity,
    private val iapService: InAppPurchaseService,
    private val jsEvaluator: WebViewJSEvaluator,
    baseUrl: String,
    private val revenueCatService: RevenueCatService,
    authManager: AuthManager,
    internal val paywallPresenter: PaywallPresenter,
    private val customerCenterPresenter: CustomerCenterPresenter? = null
) : BridgeModule {

    /**
     * Holds helpers that use no instance state, so the product-merging and failure-map code can be
     * shared by every handler.
     */
    companion object {
        private const val TAG = "PurchaseBridge"

        /**
         * Appends `products` to `target` in their order and keeps only the first product for each
         * non-blank id. A product whose `id` is missing, not a String or blank is always appended,
         * because it has nothing to compare. `seen` is owned by the caller, so repeats are dropped
         * across separate calls as well. Example: with `seen` empty and products with ids [a, a,
         * blank, blank], `target` receives a, blank, blank.
         */
        private fun appendUnique(
            seen: MutableSet<String>,
            target: MutableList<Map<String, Any?>>,
            products: List<Map<String, Any?>>
        ) {
            for (product in products) {
                val id = product["id"] as? String
                // `seen.add` returns true only when the id was not yet present, so a repeated id
                // is skipped. Short-circuit evaluation keeps null and blank ids out of `seen`
                // altogether.
                if (id == null || id.isBlank() || seen.add(id)) {
                    target.add(product)
                }
            }
        }

        /**
         * Builds the all-false failure map that `launchPaywallAndAwait` returns and sends when no
         * paywall can be shown. Its flag keys match a paywall result map, so JS can read both the
         * same way. `offeringId` carries the offering name that was requested, and `error` holds
         * the reason code.
         */
        private fun launchPaywallAndAwaitFailureResponse(
            offeringId: String,
            error: String
        ): Map<String, Any?> {
            return mapOf(
                "success" to false,
                "purchased" to false,
                "cancelled" to false,
                "restored" to false,
                "isActive" to false,
                "error" to error,
                "offeringId" to offeringId
            )
        }
    }

    /**
     * Built once per module from the constructor's `baseUrl` and `authManager`, which are not kept
     * anywhere else. Only `handleVerifyReceipt` uses this client.
     */
    private val receiptClient = ReceiptVerificationClient(baseUrl, authManager)

    /**
     * Returns copies of the product maps with `source` and `availability` added, because
     * `toMutableMap` copies each input map and leaves the caller's lists untouched.
     * `availabilityReason` is added only for a non-null `reason`, and `error`/`errorCode` only for
     * a non-null `error`. Example: reason `revenuecat_offering_empty` with a null error gives each
     * product `availabilityReason` and no error keys.
     */
    private fun productsWithBridgeMetadata(
        products: List<Map<String, Any?>>,
        source: String,
        availability: String,
        reason: String? = null,
        error: Throwable? = null
    ): List<Map<String, Any?>> {
        return products.map { product ->
            val enriched = product.toMutableMap()
            enriched["source"] = source
            enriched["availability"] = availability
            reason?.let { enriched["availabilityReason"] = it }
            error?.let {
                enriched["error"] = it.message ?: "RevenueCat unavailable"
                enriched["errorCode"] = RevenueCatService.errorCode(it)
            }
            enriched
        }
    }

    /**
     * Uses the state map's `availability` when it is a String, and the caller's `fallback`
     * otherwise. Example: a state without that key and an active entitlement gives "available".
     */
    private fun availabilityFromState(state: Map<String, Any?>, fallback: String): String {
        return (state["availability"] as? String) ?: fallback
    }

    /**
     * Loads the two storefront offerings for the web `getProducts` / `refreshProducts`
     * contract, de-duplicating products by id, and returns them together with the last
     * Dart offering error.
     */
    private suspend fun loadRevenueCatStorefrontProducts(): Pair<List<Map<String, Any?>>, Throwable?> {
        val storefrontProducts = mutableListOf<Map<String, Any?>>()
        val seenProductIds = mutableSetOf<String>()
        // The pair is read as (current offering, Dart offering), and either side may be null.
        val offerings = revenueCatService.getStorefrontOfferings()
        val currentOffering = offerings.first
        val dartOffering = offerings.second

        // The current offering is appended before the Dart offering, so when both contain the
        // same product id the current offering's entry is the one kept. A null offering, or one
        // with no packages, contributes nothing.
        if (currentOffering != null && currentOffering.availablePackages.isNotEmpty()) {
            appendUnique(
                seenProductIds,
                storefrontProducts,
                revenueCatService.transformOfferingToWebShape(currentOffering)
            )
        }
        if (dartOffering != null && dartOffering.availablePackages.isNotEmpty()) {
            appendUnique(
                seenProductIds,
                storefrontProducts,
                revenueCatService.transformOfferingToWebShape(dartOffering)
            )
        }

        // The error is read after the fetch above. Callers use it only to choose the reason code
        // when the merged list is empty; it is ignored when any products were found.
        return storefrontProducts to revenueCatService.getLastDartOfferingError()
    }

    /**
     * Throws `IllegalArgumentException` for any name without a branch. `showDartPaywall` and
     * `openPulsePurchase` share one handler. Handlers such as `purchase` and
     * `notifyPurchaseVerified` return null and give their real result to the page through a
     * `window` callback instead.
     */
    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        return when (handlerName) {
            "purchase" -> handlePurchase(args)
            "dismissPurchaseLoading" -> handleDismissPurchaseLoading()
            "getProducts" -> handleGetProducts()
            "refreshProducts" -> handleRefreshProducts()
            "getPromotionProducts" -> handleGetPromotionProducts(args)
            "verifyReceipt" -> handleVerifyReceipt(args)
            "notifyPurchaseVerified" -> handleNotifyPurchaseVerified(args)
            "refreshDartBalance" -> handleRefreshDartBalance()
            "openSubscription" -> handleOpenSubscription(args)
            "showPaywall" -> handleShowPaywall()
            "showDartPaywall" -> handleShowDartPaywall()
            "openPulsePurchase" -> handleShowDartPaywall()
            "purchaseSubscriptionPackage" -> handlePurchaseSubscriptionPackage(args)
            "getCustomerInfo" -> handleGetCustomerInfo()
            "restorePurchases" -> handleRestorePurchases()
            "getVirtualCurrencyBalance" -> handleGetVirtualCurrencyBalance(args)
            "getSubscriptionProduct" -> handleGetSubscriptionProduct()
            "showCustomerCenter" -> handleShowCustomerCenter()
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    /**
     * Has to match the branches in `handle`: a name listed here with no branch there reaches the
     * `else` branch and throws at runtime.
     */
    override val handlerNames: Set<String> = setOf(
        "purchase",
        "dismissPurchaseLoading",
        "getProducts",
        "refreshProducts",
        "getPromotionProducts",
        "verifyReceipt",
        "notifyPurchaseVerified",
        "refreshDartBalance",
        "openSubscription",
        "showPaywall",
        "showDartPaywall",
        "openPulsePurchase",
        "purchaseSubscriptionPackage",
        "getCustomerInfo",
        "restorePurchases",
        "getVirtualCurrencyBalance",
        "getSubscriptionProduct",
        "showCustomerCenter"
    )

    /**
     * Runs once per instance, after `receiptClient` and `handlerNames` are set, since both are
     * declared above this block.
     */
    init {
        // Wire RevenueCat service to JS evaluation for entitlement changes
        revenueCatService.setJSEvaluator(jsEvaluator)
    }

    /**
     * Purchases the RevenueCat package matching the requested product and always
     * reports the outcome to `window.purchasedApp`.
     * Success: result marked `rcVerified` plus `window.onRefreshDartBalance`.
     * Missing package/cancelled/error: the non-purchased result is forwarded as is.
     */
    private suspend fun handlePurchase(args: List<Any?>): Any? {
        val params = parseParams(args)
        // `productId` takes priority. `optString` returns "" for an absent key, so `id` is read
        // only when `productId` is missing or empty.
        val productId = params.optString("productId", "")
            .ifEmpty { params.optString("id", "") }

        // Throwing here means the page gets a bridge error instead of a `purchasedApp` callback,
        // unlike the other failure paths in this handler.
        if (productId.isEmpty()) {
            throw IllegalArgumentException("Missing productId")
        }

        val pkg = resolvePackageForProductId(productId)
        if (pkg != null) {
            val legacyResponse = purchaseRevenueCatPackage(pkg, productId)
            // `status` is "purchased", "canceled" or "error", as built by
            // `purchaseRevenueCatPackage`.
            val status = legacyResponse["status"] as? String

            if (status == "purchased") {
                // A copy is marked so the map returned by the purchase helper stays unchanged;
                // only a successful purchase carries `rcVerified`.
                val verified = legacyResponse.toMutableMap()
                verified["rcVerified"] = true
                jsEvaluator.callJSFunction("window.purchasedApp", verified)
                // The balance refresh fires after `purchasedApp`, with the same `timestamp`/`code`
                // payload that `handleRefreshDartBalance` sends.
                jsEvaluator.callJSFunction(
                    "window.onRefreshDartBalance",
                    mapOf("timestamp" to System.currentTimeMillis(), "code" to "DRT")
                )
            } else {
                jsEvaluator.callJSFunction("window.purchasedApp", legacyResponse)
            }
            // The JS caller gets null as the return value; the outcome reaches it only through the
            // callbacks above.
            return null
        }

        // Fail closed when no RevenueCat package can be resolved for the product.
        Log.w(TAG, "purchase: no RevenueCat package for $productId; failing closed")
        // Uses the same `status`/`error` shape as the purchase helper's error maps, but with a
        // top-level `source` of "revenuecat" and its own code, so the page can tell a missing
        // package from a store failure.
        jsEvaluator.callJSFunction(
            "window.purchasedApp",
            mapOf(
                "status" to "error",
                "source" to "revenuecat",
                "error" to mapOf(
                    "code" to "revenuecat_package_unavailable",
                    "message" to "RevenueCat package unavailable for productId=$productId"
                )
            )
        )
        return null
    }

    /**
     * Resolves a native [Package] for a Dart SKU by searching all offerings.
     * Matches package.product.id, either part of a store-scoped id, or the RC package identifier.
     */
    private suspend fun resolvePackageForProductId(productId: String): Package? {
        // A failed fetch returns null instead of throwing, and `handlePurchase` then reports
        // `revenuecat_package_unavailable`.
        val offerings = try {
            revenueCatService.getOfferings()
        } catch (e: Exception) {
            Log.w(TAG, "resolvePackageForProductId: offerings fetch failed", e)
            return null
        }

        // Searches every offering and returns the first match in the iteration order of
        // `offerings.all`, so an id found in two offerings resolves to whichever comes first.
        // Example: a product id "sku_a:plan_b" matches a request for "sku_a" through the part
        // before the colon, or "plan_b" through the part after it. With no colon, `substringAfter`
        // yields "", which only an empty request would match, and `handlePurchase` has already
        // rejected that.
        for ((_, offering) in offerings.all) {
            val match = offering.availablePackages.find { pkg ->
                pkg.product.id == productId ||
                    pkg.product.id.substringBefore(":") == productId ||
                    pkg.product.id.substringAfter(":", "") == productId ||
                    pkg.identifier == productId
            }
            if (match != null) {
                Log.d(
                    TAG,
                    "resolvePackageForProductId: resolved $productId → ${match.product.id} " +
                        "(offering=${offering.identifier}, packageId=${match.identifier})"
                )
                return match
            }
        }

        Log.w(TAG, "resolvePackageForProductId: no package matched $productId")
        return null
    }

    /**
     * Runs the SDK purchase and converts the outcome into the map `window.purchasedApp` expects.
     * Failures come back as maps instead of exceptions. `PurchasesTransactionException` is split
     * into a cancellation or an error with the SDK code, and any other `Exception` is reported
     * with code "UNKNOWN".
     */
    private suspend fun purchaseRevenueCatPackage(
        pkg: Package,
        requestedProductId: String
    ): Map<String, Any?> {
        Log.d(TAG, "purchaseRevenueCatPackage: ${pkg.identifier} (${pkg.product.id})")
        return try {
            val purchaseParams = PurchaseParams.Builder(activity, pkg).build()
            // Suspends until the store flow finishes. `activity` hosts the billing UI, so it must
            // still be showing when this is called.
            val result = Purchases.sharedInstance.awaitPurchase(purchaseParams)

            val storeTx = result.storeTransaction
            val info = result.customerInfo
            val product = pkg.product
            // Store prices are given in micros, so dividing by one million gives the price in
            // currency units. Example: 4,990,000 micros gives 4.99.
            val priceMicros = product.price.amountMicros.toDouble()
            val rawPrice = priceMicros / 1_000_000.0
            val currencyCode = product.price.currencyCode
            // `Currency.getInstance` throws for a code it does not recognize, so the ISO code
            // itself is used as the symbol instead.
            val currencySymbol = try {
                java.util.Currency.getInstance(currencyCode).symbol
            } catch (_: Exception) {
                currencyCode
            }
            val formattedPrice = product.price.formatted

            // Combines a quoted literal Z with a UTC time zone to produce an ISO-8601 UTC
            // timestamp. Without the `timeZone` line, device-local time would be printed with a Z
            // suffix.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // `purchaseTime` is used as epoch milliseconds, which is what `java.util.Date`
            // expects.
            val isoDate = sdf.format(java.util.Date(storeTx.purchaseTime))

            // `orderId` may be null, and the purchase token is then used as the purchase id. That
            // id is sent in `serverData`, in `purchaseID` and in `purchaseDetails`.
            val orderId = storeTx.orderId ?: storeTx.purchaseToken
            val purchaseToken = storeTx.purchaseToken

            // Serialized to a JSON string, not a nested map, so the page receives
            // `serverVerificationData` as text.
            val serverData = JSONObject().apply {
                put("orderId", orderId)
                put("purchaseToken", purchaseToken)
                put("productId", product.id)
                put("purchaseDate", isoDate)
                put("purchaseState", storeTx.purchaseState.name)
                put("revenueCatUserId", info.originalAppUserId)
            }.toString()

            val purchaseDetails = mapOf(
                "purchaseID" to orderId,
                "productID" to product.id,
                "verificationData" to mapOf(
                    "localVerificationData" to purchaseToken,
                    "serverVerificationData" to serverData,
                    "source" to "google_play"
                ),
                "source" to "google_play",
                "transactionDate" to isoDate,
                "price" to formattedPrice,
                "rawPrice" to rawPrice,
                "currencyCode" to currencyCode,
                "currencySymbol" to currencySymbol,
                "title" to product.title,
                "description" to product.description
            )

            // `isDebug` is false and `error` is null in every success map built here.
            // `productPrice` repeats the raw unit price computed above.
            mapOf(
                "status" to "purchased",
                "purchaseID" to orderId,
                "purchaseDetails" to purchaseDetails,
                "source" to "google_play",
                "isDebug" to false,
                "error" to null,
                "productPrice" to rawPrice,
                "productCurrency" to currencyCode,
                "productTitle" to product.title
            )
        } catch (e: PurchasesTransactionException) {
            when {
                // Either the `userCancelled` flag or the cancellation error code counts as a user
                // cancel. Status "canceled" is spelled with one l, and `handlePurchase` forwards
                // it unchanged.
                e.userCancelled || e.code == com.revenuecat.purchases.PurchasesErrorCode.PurchaseCancelledError -> {
                    Log.d(TAG, "RevenueCat purchase cancelled by user")
                    mapOf("status" to "canceled", "source" to "google_play")
                }
                else -> {
                    // `e.code.name` sends the SDK enum constant's name as a string error code to
                    // JS.
                    Log.e(TAG, "RevenueCat purchase failed: ${e.code}", e)
                    mapOf(
                        "status" to "error",
                        "source" to "google_play",
                        "error" to mapOf(
                            "code" to e.code.name,
                            "message" to (e.message ?: "Purchase failed"),
                            "source" to "revenuecat"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "RevenueCat purchase unexpected error", e)
            mapOf(
                "status" to "error",
                "source" to "google_play",
                "error" to mapOf(
                    "code" to "UNKNOWN",
                    "message" to (e.message ?: "Unknown error"),
                    "source" to "revenuecat"
                )
            )
        }
    }

    /**
     * Handle dismissPurchaseLoading — no-op on native; just acknowledges the call.
     */
    private fun handleDismissPurchaseLoading(): Any {
        Log.d(TAG, "dismissPurchaseLoading called")
        return mapOf("success" to true)
    }

    /**
     * Only checks the required fields; the result is whatever `receiptClient.verifyReceipt`
     * returns. `transactionId` and `purchaseToken` are passed as "" when absent, and `platform`
     * defaults to "google_play".
     */
    private suspend fun handleVerifyReceipt(args: List<Any?>): Any? {
        val params = parseParams(args)
        val productId = params.optString("productId", "")
        val transactionId = params.optString("transactionId", "")
        val purchaseToken = params.optString("purchaseToken", "")
        val receiptData = params.optString("receiptData", "")

        // Only `productId` and `receiptData` are required, so a receipt with no transaction id or
        // token is still sent on.
        if (productId.isEmpty() || receiptData.isEmpty()) {
            throw IllegalArgumentException("Missing required fields: productId, receiptData")
        }

        val platform = params.optString("platform", "google_play")
        return receiptClient.verifyReceipt(productId, transactionId, receiptData, platform, purchaseToken)
    }

    /**
     * Notify web that backend verification succeeded.
     */
    private fun handleNotifyPurchaseVerified(args: List<Any?>): Any? {
        // Copies every top-level key into a Kotlin map for the callback. Nested values stay as the
        // `JSONObject`/`JSONArray` instances that `payload.get` returns. The JS caller receives
        // null.
        val payload = parseParams(args)
        val map = mutableMapOf<String, Any?>()
        payload.keys().forEach { key -> map[key] = payload.get(key) }
        jsEvaluator.callJSFunction("window.onPurchaseVerified", map)
        return null
    }

    /**
     * Sends the refresh payload to the page and also returns the same map, so the caller and the
     * listener see one timestamp.
     */
    private suspend fun handleRefreshDartBalance(): Map<String, Any?> {
        val result = mapOf(
            "timestamp" to System.currentTimeMillis(),
            "code" to "DRT"
        )
        jsEvaluator.callJSFunction("window.onRefreshDartBalance", result)
        return result
    }

    // ============================================================
    // REVENUECAT SUBSCRIPTION HANDLERS
    // ============================================================

    /**
     * Handle openSubscription: presents the `default` offering paywall as a
     * subscription purchase.
     *
     * Returns a [PaywallResult] map for the JS caller.
     */
    private suspend fun handleOpenSubscription(args: List<Any?>): Map<String, Any?> {
        Log.d(TAG, "openSubscription called → presenting paywall")
        // Takes the same path as `showPaywall`; the arguments are not read.
        return launchPaywallAndAwait(useDartOffering = false, isSubscription = true)
    }

    /**
     * Handle `showPaywall()` (no args): force-present the `default` paywall.
     * Separate from openSubscription so JS callers can be explicit.
     */
    private suspend fun handleShowPaywall(): Map<String, Any?> {
        Log.d(TAG, "showPaywall called (default offering)")
        return launchPaywallAndAwait(useDartOffering = false, isSubscription = true)
    }

    /**
     * Handle `showDartPaywall()` (no args): present the `dart_packages`
     * offering paywall for coin-pack purchases. A 'success' result here
     * should trigger a Dart balance refresh — NOT an entitlement refresh.
     */
    private suspend fun handleShowDartPaywall(): Map<String, Any?> {
        Log.d(TAG, "showDartPaywall called (dart_packages offering)")
        return launchPaywallAndAwait(useDartOffering = true, isSubscription = false)
    }

    /**
     * Handle `purchaseSubscriptionPackage({ productId, period? })`.
     *
     * - `productId` (or `id`): matched against the package's product id or
     *   package identifier in the current offering.
     * - `period`: optional hint (`'weekly'` | `'monthly'` | `'yearly'`); used to
     *   pick a package by type when no package matches the productId.
     *
     * Returns a result map:
     *   `{ success, purchased, cancelled, restored, isActive, productId?,
     *      storeProductId?, offeringId?, price?, currencyCode?, transactionId?,
     *      originalAppUserId?, error?, errorCode?, errorMessage? }`
     *
     * After a successful purchase two JS events are broadcast:
     *   - `onSubscriptionPurchased`
     *   - `onSubscriptionComplete`
     */
    private suspend fun handlePurchaseSubscriptionPackage(args: List<Any?>): Map<String, Any?> {
        val params = parseParams(args)
        val productId = params.optString("productId", "")
            .ifEmpty { params.optString("id", "") }
        // An empty or absent period becomes null, which turns off the period fallback in
        // `resolveSubscriptionPackage`.
        val period = params.optString("period", "").ifEmpty { null }

        // Returns a failure map instead of throwing, unlike `handlePurchase`, so the caller always
        // gets the same set of flag keys.
        if (productId.isEmpty()) {
            Log.w(TAG, "purchaseSubscriptionPackage: missing productId")
            return mapOf(
                "success" to false,
                "purchased" to false,
                "cancelled" to false,
                "restored" to false,
                "isActive" to false,
                "error" to "invalid_args"
            )
        }

        // Only the current offering is searched here, whereas `handlePurchase` searches every
        // offering.
        val offering = revenueCatService.getCurrentOffering()
        if (offering == null) {
            Log.w(TAG, "purchaseSubscriptionPackage: subscription offering unavailable")
            return mapOf(
                "success" to false,
                "purchased" to false,
                "cancelled" to false,
                "restored" to false,
                "isActive" to false,
                "error" to "offering_not_found"
            )
        }
        val offeringId = offering.identifier

        val pkg = resolveSubscriptionPackage(offering, productId, period)
        if (pkg == null) {
            Log.w(
                TAG,
                "purchaseSubscriptionPackage: no package matched productId=$productId " +
                    "period=$period (offering=$offeringId)"
            )
            return mapOf(
                "success" to false,
                "purchased" to false,
                "cancelled" to false,
                "restored" to false,
                "isActive" to false,
                "error" to "product_not_found",
                "offeringId" to offeringId
            )
        }

        Log.d(
            TAG,
            "purchaseSubscriptionPackage: purchasing ${pkg.identifier} (${pkg.product.id}) " +
                "for productId=$productId period=$period"
        )
        // Only these keys of the returned map are read: `success`, `cancelled`, `isActive`,
        // `transactionId`, `originalAppUserId`, `errorCode` and `error`.
        val legacyResult = revenueCatService.purchasePackage(activity, pkg)
        // Comparing with `== true` treats a missing or non-Boolean value as false.
        val success = legacyResult["success"] == true
        val cancelled = legacyResult["cancelled"] == true

        // `success` is checked before `cancelled`, so a map with both flags true is reported as a
        // purchase. Any other result becomes `purchase_failed`.
        val response: Map<String, Any?> = when {
            // `productId` echoes the requested id, while `storeProductId` is the matched package's
            // product id. They differ when the match came from the package identifier or the
            // period fallback. `price` is converted from micros the same way as in
            // `purchaseRevenueCatPackage`.
            success -> mapOf(
                "success" to true,
                "purchased" to true,
                "cancelled" to false,
                "restored" to false,
                "isActive" to (legacyResult["isActive"] == true),
                "productId" to productId,
                "storeProductId" to pkg.product.id,
                "offeringId" to offeringId,
                "price" to (pkg.product.price.amountMicros.toDouble() / 1_000_000.0),
                "currencyCode" to pkg.product.price.currencyCode,
                "transactionId" to legacyResult["transactionId"],
                "originalAppUserId" to legacyResult["originalAppUserId"]
            )
            cancelled -> mapOf(
                "success" to false,
                "purchased" to false,
                "cancelled" to true,
                "restored" to false,
                "isActive" to false,
                "error" to "cancelled",
                "offeringId" to offeringId
            )
            else -> mapOf(
                "success" to false,
                "purchased" to false,
                "cancelled" to false,
                "restored" to false,
                "isActive" to false,
                "error" to "purchase_failed",
                "errorCode" to legacyResult["errorCode"],
                "errorMessage" to (legacyResult["error"] as? String),
                "offeringId" to offeringId
            )
        }

        // Cancelled or failed purchases send no events; their result reaches JS only through the
        // return value.
        if (success) {
            // JS can listen for either event.
            jsEvaluator.callJSFunction("window.onSubscriptionPurchased", response)
            jsEvaluator.callJSFunction("window.onSubscriptionComplete", response)
        }
        return response
    }

    /**
     * Resolve [Package] from the given offering using:
     * 1. Exact `productId` match against `package.product.id` or `package.identifier`.
     * 2. Fallback on `period` hint (weekly/monthly/yearly) if no package matches the productId.
     */
    private fun resolveSubscriptionPackage(
        offering: Offering,
        productId: String,
        period: String?
    ): Package? {
        // Only exact matches count here; unlike `resolvePackageForProductId`, ids are not split at
        // a colon.
        val byProductId = offering.availablePackages.firstOrNull { pkg ->
            pkg.product.id == productId || pkg.identifier == productId
        }
        if (byProductId != null) return byProductId

        // The period is matched without regard to case, and "yearly" maps to `PackageType.ANNUAL`.
        // Any other value, or null, returns null at once. Example: an unmatched productId with
        // period "Monthly" returns the first `MONTHLY` package.
        val matchType = when (period?.lowercase()) {
            "weekly" -> PackageType.WEEKLY
            "monthly" -> PackageType.MONTHLY
            "yearly" -> PackageType.ANNUAL
            else -> null
        } ?: return null

        // Returns the first package of that type in `availablePackages`, or null when there is
        // none.
        return offering.availablePackages.firstOrNull { it.packageType == matchType }
    }

    /**
     * Present the paywall for the requested offering ([activity] must be a [MainActivity])
     * and suspend until [MainActivity] delivers the [PaywallResult] to the registered listener.
     *
     * [handleOpenSubscription] and [handleShowPaywall] (→ `default` offering) and
     * [handleShowDartPaywall] (→ `dart_packages` offering) delegate here
     * with the appropriate flag, keeping the logic in one place.
     */
    private suspend fun launchPaywallAndAwait(
        useDartOffering: Boolean,
        isSubscription: Boolean
    ): Map<String, Any?> {
        // The failure maps report this requested name, while the success path reports
        // `offering.identifier` from the fetched offering.
        val requestedOfferingId = if (useDartOffering) "dart_packages" else "default"
        // When `activity` is not a `MainActivity`, the failure is sent to `onPaywallResult` and
        // returned instead of thrown, so the page hears about it both ways.
        val act = activity as? MainActivity
            ?: run {
                Log.w(TAG, "launchPaywallAndAwait: activity is not a MainActivity instance")
                val notAvailable = launchPaywallAndAwaitFailureResponse(requestedOfferingId, "paywall_unavailable")
                jsEvaluator.callJSFunction("window.onPaywallResult", notAvailable)
                return notAvailable
            }

        // The Dart paywall uses the service's Dart offering and every other paywall uses the
        // current offering, matching the offering name chosen above.
        val offering = if (useDartOffering) {
            revenueCatService.getDartOffering()
        } else {
            revenueCatService.getCurrentOffering()
        }
        // A missing offering gets the same handling as a missing activity: the failure map is sent
        // to `onPaywallResult` and returned, and no paywall is shown.
        if (offering == null) {
            Log.w(
                TAG,
                "launchPaywallAndAwait: offering not available (dart=$useDartOffering)"
            )
            val notAvailable = launchPaywallAndAwaitFailureResponse(requestedOfferingId, "offering_not_found")
            jsEvaluator.callJSFunction("window.onPaywallResult", notAvailable)
            return notAvailable
        }

        // Register the listener on MainActivity first, then launch the paywall
        // on the UI thread.
        val paywallResult = suspendCancellableCoroutine<PaywallResult> { continuation ->
            act.paywallResultListener = PaywallResultListener(continuation)

            // The listener is set before this block is posted, so a result delivered as soon as
            // the paywall closes already has somewhere to go. The result arrives only through
            // the activity listener.
            act.runOnUiThread(PaywallPresentTask(this, offering, continuation, act))
        }

        // `resultToWebMap` is called on `PaywallPresenter` itself, not on `paywallPresenter`. Its
        // result is copied into a mutable map so the keys below can be added or overwritten.
        val webMap = PaywallPresenter.resultToWebMap(paywallResult).toMutableMap()
        // Overwrites any `offeringId` from the result map with the id of the offering that was
        // actually shown.
        webMap["offeringId"] = offering.identifier
        // Keeps `transactionId` only when it is a String. Any other value, or an absent key, is
        // stored as an explicit null, so the key is always present.
        webMap["transactionId"] = webMap["transactionId"] as? String

        // Add price info from package if available
        (webMap["productId"] as? String)?.let { productId ->
            offering.availablePackages.find { it.product.id == productId }?.let { pkg ->
                webMap["price"] = pkg.product.price.amountMicros.toDouble() / 1_000_000.0
                // Both price keys come from the same package, so they are either both added or
                // both left out. They are left out when `productId` is absent or matches no
                // package in this offering.
                webMap["currencyCode"] = pkg.product.price.currencyCode
            }
        }

        // Fire the main JS callback
        jsEvaluator.callJSFunction("window.onPaywallResult", webMap)

        // Also fire specific compatibility callbacks
        if (isSubscription && webMap["success"] == true) {
            // These compatibility events fire after `onPaywallResult`, and only for subscription
            // paywalls that report success.
            jsEvaluator.callJSFunction("window.onSubscriptionPurchased", webMap)
            jsEvaluator.callJSFunction("window.onSubscriptionComplete", webMap)
        }

        // A successful Dart paywall sends the same balance-refresh payload as `refreshDartBalance`
        // and sends no subscription events.
        if (!isSubscription && webMap["success"] == true) {
            jsEvaluator.callJSFunction("window.onRefreshDartBalance", mapOf(
                "timestamp" to System.currentTimeMillis(),
                "code" to "DRT"
            ))
        }

        // The map returned here is the same one passed to `onPaywallResult`.
        return webMap
    }

    /**
     * Handle getCustomerInfo — returns normalized CustomerInfo as JS-friendly map.
     *
     * Returns fail-closed defaults (success=false, isActive=false) on any
     * exception, rather than throwing.
     */
    private suspend fun handleGetCustomerInfo(): Map<String, Any?> {
        return try {
            val customerInfo = revenueCatService.getCustomerInfo()
            // One UTC formatter serves both entitlement expiration dates and non-subscription
            // purchase dates, so all timestamps in the response share a format.
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")

            // Serialize entitlements
            val entitlements = customerInfo.entitlements.all.mapValues { (_, entitlement) ->
                mapOf(
                    "identifier" to entitlement.identifier,
                    "isActive" to entitlement.isActive,
                    "willRenew" to entitlement.willRenew,
                    "productIdentifier" to entitlement.productIdentifier,
                    "expirationDate" to entitlement.expirationDate?.let { dateFormat.format(it) }
                )
            }

            // Serialize active subscriptions
            val activeSubscriptions = customerInfo.activeSubscriptions.toList()

            // Serialize non-subscription purchases
            val nonSubscriptions = customerInfo.nonSubscriptionTransactions.map { txn ->
                mapOf(
                    "productIdentifier" to txn.productIdentifier,
                    "purchaseDate" to dateFormat.format(txn.purchaseDate),
                    "transactionIdentifier" to txn.transactionIdentifier
                )
            }

            // Serialize virtual currencies
            val vcBalances = revenueCatService.getAllVirtualCurrencyBalances()

            // Determine if premium/subscription is active
            val premiumEntitlement = RevenueCatService.findPremiumEntitlement(customerInfo)
            // Active only when a premium entitlement is found and is itself active; a null
            // entitlement gives false.
            val isActive = premiumEntitlement != null && premiumEntitlement.isActive
            // The service's state map is read after the customer info. Its `availability`, when
            // present, overrides the value derived from `isActive`.
            val state = revenueCatService.currentSubscriptionState("getCustomerInfo")

            mapOf(
                "success" to true,
                "source" to "revenuecat",
                "availability" to availabilityFromState(state, if (isActive) "available" else "inactive"),
                "originalAppUserId" to customerInfo.originalAppUserId,
                "isActive" to isActive,
                "entitlements" to entitlements,
                "activeSubscriptions" to activeSubscriptions,
                "nonSubscriptions" to nonSubscriptions,
                "virtualCurrencies" to vcBalances,
                "managementURL" to customerInfo.managementURL?.toString(),
                "state" to state
            )
        } catch (e: Exception) {
            Log.e(TAG, "getCustomerInfo failed", e)
            // The state is read on failure too, so JS still gets `availability` and `state`;
            // "unavailable" is used only when the state lacks an availability value.
            val state = revenueCatService.currentSubscriptionState("getCustomerInfo")
            mapOf(
                "success" to false,
                "source" to "revenuecat",
                "availability" to availabilityFromState(state, "unavailable"),
                "isActive" to false,
                "error" to (e.message ?: "Unknown error"),
                "errorCode" to RevenueCatService.errorCode(e),
                "state" to state
            )
        }
    }

    /**
     * Handle restorePurchases — returns RestoreResult to JS.
     */
    private suspend fun handleRestorePurchases(): Map<String, Any?> {
        // The service's result is passed through unchanged. Any failure handling happens inside
        // `restorePurchases`, and this handler neither catches nor reshapes its result.
        val result = revenueCatService.restorePurchases()

        // Fire the JS callback
        jsEvaluator.callJSFunction("window.onRestoreCompleted", result)

        return result
    }

    /**
     * Handle getVirtualCurrencyBalance(code="DRT").
     */
    private suspend fun handleGetVirtualCurrencyBalance(args: List<Any?>): Map<String, Any?> {
        val params = parseParams(args)
        // Defaults to "DRT" when `code` is absent or empty. The balance is returned under a key
        // equal to the code. Example: code "DRT" with a balance of 120 gives `{"DRT": 120,
        // "success": true, ...}`.
        val code = params.optString("code", "DRT").ifEmpty { "DRT" }
        val balance = revenueCatService.getVirtualCurrencyBalance(code)
        // A null balance gives a failure map that still holds the code key, set to 0, so readers
        // of that key get a number either way.
        return if (balance != null) {
            mapOf(
                "success" to true,
                "source" to "revenuecat",
                "availability" to "available",
                code to balance
            )
        } else {
            mapOf(
                "success" to false,
                "source" to "revenuecat",
                "availability" to "unavailable",
                "error" to "virtual_currency_unavailable",
                "errorCode" to "virtual_currency_unavailable",
                code to 0
            )
        }
    }

    /**
     * Handle getSubscriptionProduct — returns monthly package info.
     * Returns null if the monthly package is not available.
     */
    private suspend fun handleGetSubscriptionProduct(): Map<String, Any?>? {
        // A missing monthly package gives null instead of a failure map, so the JS caller has to
        // check for null.
        val pkg = revenueCatService.getMonthlyPackage()
        if (pkg == null) {
            Log.w(TAG, "getSubscriptionProduct: monthly package not found")
            return null
        }

        val product = pkg.product
        val price = product.price
        val currencyCode = price.currencyCode
        // Uses the same symbol fallback as `purchaseRevenueCatPackage`: an unrecognized ISO code
        // is returned as its own symbol.
        val currencySymbol = try {
            java.util.Currency.getInstance(currencyCode).symbol
        } catch (_: Exception) {
            currencyCode
        }

        // `price` is the store's formatted string and `rawPrice` is the numeric value converted
        // from micros; `offeringMetadata` is an empty map in every result.
        return mapOf(
            "id" to product.id,
            "title" to product.title,
            "description" to product.description,
            "price" to price.formatted,
            "rawPrice" to (price.amountMicros.toDouble() / 1_000_000.0),
            "currencyCode" to currencyCode,
            "currencySymbol" to currencySymbol,
            "source" to "revenuecat",
            "availability" to "available",
            "packageLookupKey" to pkg.identifier,
            "offeringMetadata" to emptyMap<String, Any?>()
        )
    }

    // ============================================================
    // PRODUCT HANDLERS (shared by getProducts and refreshProducts)
    // ============================================================

    /**
     * Handle getProducts — returns the RevenueCat storefront products, or the
     * [InAppPurchaseService] products when RevenueCat has none.
     */
    private suspend fun handleGetProducts(): Any? {
        val (products, dartError) = loadRevenueCatStorefrontProducts()

        // RevenueCat products are returned whenever the list is non-empty, even if an error was
        // recorded for the Dart offering.
        if (products.isNotEmpty()) {
            Log.d(TAG, "getProducts: returning ${products.size} RevenueCat products")
            return productsWithBridgeMetadata(products, source = "revenuecat", availability = "available")
        }

        // The reason code separates a failed Dart offering (error present) from offerings that
        // loaded but held no products.
        val errorCode = if (dartError != null) "revenuecat_offering_unavailable" else "revenuecat_offering_empty"
        Log.w(TAG, "getProducts: RevenueCat offering unavailable ($errorCode), falling back to InAppPurchaseService")
        // The fallback products are tagged `legacy_iap`/`cache_fallback` and the reason code. When
        // `dartError` is non-null, each product also carries its message and error code.
        val fallback = iapService.loadProducts()
        return productsWithBridgeMetadata(
            fallback,
            source = "legacy_iap",
            availability = "cache_fallback",
            reason = errorCode,
            error = dartError
        )
    }

    /**
     * Handle refreshProducts — invalidates the RevenueCat caches and reloads products,
     * refreshing the [InAppPurchaseService] products on fallback.
     */
    private suspend fun handleRefreshProducts(): Any? {
        // Clears the customer-info and virtual-currency caches before loading. The storefront load
        // itself is the same call `getProducts` uses.
        revenueCatService.invalidateCustomerInfoCache()
        revenueCatService.invalidateVirtualCurrenciesCache()
        val (products, dartError) = loadRevenueCatStorefrontProducts()

        if (products.isNotEmpty()) {
            Log.d(TAG, "refreshProducts: returning ${products.size} RevenueCat products")
            return productsWithBridgeMetadata(products, source = "revenuecat", availability = "available")
        }

        val errorCode = if (dartError != null) "revenuecat_offering_unavailable" else "revenuecat_offering_empty"
        Log.w(TAG, "refreshProducts: RevenueCat offering unavailable ($errorCode), falling back to InAppPurchaseService")
        // Besides the cache clearing above, this refresh call is the only difference from
        // `handleGetProducts`; the tagging of fallback products is identical.
        val fallback = iapService.refreshAndLoadProducts()
        return productsWithBridgeMetadata(
            fallback,
            source = "legacy_iap",
            availability = "cache_fallback",
            reason = errorCode,
            error = dartError
        )
    }

    /**
     * Handle getPromotionProducts — always returns an empty list.
     */
    private fun handleGetPromotionProducts(args: List<Any?>): Any? {
        Log.d(TAG, "getPromotionProducts: returning [] (RevenueCat promotion offering not used)")
        // The arguments are not read; every call gets a new empty list.
        return emptyList<Any?>()
    }

    // ============================================================
    // UTILITIES
    // ============================================================

    /**
     * Handle showCustomerCenter — launches the RevenueCat Customer Center as the
     * native "Restore / Manage Subscriptions" surface.
     *
     * Returns the web map built by [CustomerCenterPresenter.resultToWebMap]; a missing
     * presenter yields an `Unavailable` result and a presenter error a `Failed` result.
     */
    private suspend fun handleShowCustomerCenter(): Map<String, Any?> {
        // Copying the nullable property into a local value lets the null check smart-cast it for
        // the call below.
        val presenter = customerCenterPresenter
        if (presenter == null) {
            Log.w(TAG, "showCustomerCenter: CustomerCenterPresenter not wired")
            val missing = CustomerCenterPresenter.Result.Unavailable("customer_center_presenter_missing")
            return CustomerCenterPresenter.resultToWebMap(missing)
        }

        // Turning exceptions into a `Failed` result means the caller always gets a map built by
        // `resultToWebMap`, never a thrown error.
        val result = try {
            presenter.present()
        } catch (e: Exception) {
            Log.e(TAG, "showCustomerCenter failed", e)
            CustomerCenterPresenter.Result.Failed(e)
        }

        val map = CustomerCenterPresenter.resultToWebMap(result)

        // Only a `Restored` result sends `onRestoreCompleted`; the same map is then returned to
        // the caller either way.
        if (result is CustomerCenterPresenter.Result.Restored) {
            // Notify JS that a restore completed.
            jsEvaluator.callJSFunction("window.onRestoreCompleted", map)
        }

        return map
    }

    /**
     * Reads only the first argument. It accepts a `JSONObject` as is, a `Map` converted to a
     * `JSONObject`, or a JSON string. A malformed string or any other type gives an empty object,
     * so the `optString` defaults apply and each handler's missing-field check runs. Example:
     * `["not json"]` becomes `{}`, and `handlePurchase` then throws "Missing productId".
     */
    private fun parseParams(args: List<Any?>): JSONObject {
        val first = args.firstOrNull()
        return when (first) {
            is JSONObject -> first
            is Map<*, *> -> JSONObject(first)
            is String -> try { JSONObject(first) } catch (_: Exception) { JSONObject() }
            else -> JSONObject()
        }
    }
}
