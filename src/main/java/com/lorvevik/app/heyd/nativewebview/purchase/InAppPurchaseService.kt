/*
 * Sells consumable Google Play one-time products for an Activity, reading product id lists from
 * Firebase Remote Config and returning every outcome as a plain map. start() must run first
 * because it creates and connects the billing client that the other members use. The load
 * functions read ids, query Play and cache the details in products; purchase() needs a cached id.
 * purchase() then launches the billing flow and suspends on a continuation stored in
 * purchaseContinuation. onPurchasesUpdated resumes it, either at once for failures or after
 * consumeAsync for success. The isPurchasing flag and that continuation are shared by purchase,
 * its cancellation handler, its timeout branch and the listener.
 */
package com.lorvevik.app.heyd.nativewebview.purchase

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

// DEPRECATED: Replaced by RevenueCatService. Use RevenueCatService instead.
// This class will be removed in a future release (target: 2026-Q3).
@Deprecated(
    message = "Use RevenueCatService. InAppPurchaseService will be removed in 2026-Q3.",
    replaceWith = ReplaceWith("RevenueCatService", "com.lorvevik.app.heyd.nativewebview.purchase.RevenueCatService")
)
/**
 * Passed to the builder in start() as the listener, so Play delivers every purchase outcome to
 * onPurchasesUpdated on this instance.
 */
class InAppPurchaseService(private val activity: Activity) : PurchasesUpdatedListener {

    companion object {
        private const val TAG = "InAppPurchaseService"
        /**
         * 120_000 ms is the 120 seconds quoted in the TIMEOUT error message.
         */
        private const val PURCHASE_TIMEOUT_MS = 120_000L
    }

    /**
     * Assigned only in start(); stop() guards with isInitialized, but the other members read it
     * directly.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set just before the billing flow suspends, and cleared by launch failure, cancellation,
     * timeout or the listener.
     */
    private var isPurchasing = false
    /**
     * The suspended caller of purchase(); each exit path sets this back to null so a later update
     * cannot resume a finished call.
     */
    private var purchaseContinuation: CancellableContinuation<Map<String, Any?>>? = null

    /**
     * Keyed by product id and filled only by fetchProducts; entries are added or overwritten,
     * never removed.
     */
    private val products = mutableMapOf<String, ProductDetails>()

    // ─── Lifecycle ──────────────────────────────────────────────────────────

    fun start() {
        // Pending purchases are enabled for one-time products, so purchases still awaiting payment
        // can also reach onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

        // The connection is asynchronous and start() returns before setup ends, which is why
        // fetchProducts checks isReady.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Billing setup failed: ${result.responseCode} - ${result.debugMessage}")
                }
            }
            override fun onBillingServiceDisconnected() {
                // Only logged; nothing here reconnects, so later queries see isReady false.
                Log.w(TAG, "Billing service disconnected")
            }
        })
    }

    fun stop() {
        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }
    }

    // ─── Product Loading ────────────────────────────────────────────────────

    suspend fun loadProducts(): List<Map<String, Any?>> {
        val ids = productIdsFromRemoteConfig("inapp_products")

        if (ids.isEmpty()) {
            Log.w(TAG, "No product IDs from Remote Config")
            return emptyList()
        }

        return fetchProducts(ids)
    }

    suspend fun loadPromotionProducts(discountType: Int): List<Map<String, Any?>> {
        // The key embeds the discount type; discountType 2 reads "inapp_products_promotion_2".
        val ids = productIdsFromRemoteConfig("inapp_products_promotion_$discountType")

        if (ids.isEmpty()) {
            Log.w(TAG, "No promotion product IDs for discount type $discountType")
            return emptyList()
        }

        return fetchProducts(ids)
    }

    suspend fun refreshAndLoadProducts(): List<Map<String, Any?>> {
        // Fetch errors are logged and swallowed, so loadProducts still runs on the last activated
        // config values.
        try {
            val status = FirebaseRemoteConfig.getInstance().fetchAndActivate().await()
            Log.d(TAG, "Remote Config refresh status: $status")
        } catch (e: Exception) {
            Log.e(TAG, "Remote Config refresh error", e)
        }
        return loadProducts()
    }

    // ─── Purchase Flow ──────────────────────────────────────────────────────

    suspend fun purchase(productId: String): Map<String, Any?> {
        // A second call while a flow is open returns at once and leaves the pending continuation
        // untouched.
        if (isPurchasing) {
            return errorResult("PURCHASE_IN_PROGRESS", "Another purchase is in progress")
        }

        // Fails unless loadProducts or loadPromotionProducts has already cached this id.
        val product = products[productId]
            ?: return errorResult("PRODUCT_NOT_FOUND", "Product '$productId' not loaded")

        isPurchasing = true

        return withTimeoutOrNull(PURCHASE_TIMEOUT_MS) {
            // The continuation is stored before launching, so onPurchasesUpdated can find it
            // whenever Play answers.
            suspendCancellableCoroutine { cont ->
                purchaseContinuation = cont

                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product)
                                .build()
                        )
                    )
                    .build()

                // Runs when the timeout or the caller's scope cancels the wait, so a later
                // purchase is not rejected as in progress.
                cont.invokeOnCancellation {
                    purchaseContinuation = null
                    isPurchasing = false
                }

                val result = billingClient.launchBillingFlow(activity, flowParams)
                // Only a failed launch resumes here; on OK the coroutine stays suspended until
                // onPurchasesUpdated.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    purchaseContinuation = null
                    isPurchasing = false
                    cont.resume(
                        errorResult(
                            "BILLING_FLOW_ERROR",
                            "Launch billing flow failed: ${result.debugMessage}"
                        )
                    )
                }
            }
        } ?: run {
            // withTimeoutOrNull yields null only when the 120 seconds pass, so this branch always
            // reports TIMEOUT.
            isPurchasing = false
            purchaseContinuation = null
            errorResult("TIMEOUT", "Purchase timed out after 120 seconds")
        }
    }

    // ─── PurchasesUpdatedListener ───────────────────────────────────────────

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // The continuation is taken and cleared before branching; for an update with no purchase
        // waiting it is null, and each cont?.resume does nothing.
        val cont = purchaseContinuation
        purchaseContinuation = null
        isPurchasing = false

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first purchase in the list is reported and consumed.
                val purchase = purchases?.firstOrNull()
                if (purchase != null) {
                    handleSuccessfulPurchase(purchase, cont)
                } else {
                    cont?.resume(
                        errorResult("NO_PURCHASE", "Purchase completed but no purchase data")
                    )
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // A user cancel is reported as status "canceled", not as an error map.
                cont?.resume(mapOf(
                    "status" to "canceled",
                    "source" to "google_play"
                ))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                cont?.resume(
                    errorResult("ITEM_ALREADY_OWNED", "Item already owned")
                )
            }
            else -> {
                cont?.resume(
                    errorResult(
                        "PURCHASE_FAILED",
                        billingResult.debugMessage
                    )
                )
            }
        }
    }

    // ─── Consume ────────────────────────────────────────────────────────────

    private fun handleSuccessfulPurchase(
        purchase: Purchase,
        continuation: CancellableContinuation<Map<String, Any?>>?
    ) {
        // Consume the purchased item
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Consuming lets the same product be bought again; the caller is resumed in this callback
        // whatever the consume result, which is only logged.
        billingClient.consumeAsync(consumeParams) { consumeResult, _ ->
            if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase consumed successfully")
            } else {
                Log.e(TAG, "Consume failed: ${consumeResult.responseCode} - ${consumeResult.debugMessage}")
            }

            // With no product id the empty string matches no cache entry, so the result falls back
            // to default price fields.
            val productId = purchase.products.firstOrNull() ?: ""
            val product = products[productId]

            val result = purchaseSuccessResult(purchase, product)
            continuation?.resume(result)
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private suspend fun fetchProducts(ids: List<String>): List<Map<String, Any?>> {
        val client = billingClient

        // Calling before setup finishes, or after a disconnect, yields an empty list instead of a
        // query.
        if (!client.isReady) {
            Log.w(TAG, "Billing client not ready")
            return emptyList()
        }

        val productList = ids.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // Bridges the callback API to a suspend call; on failure it returns an empty list and
        // leaves the cache unchanged.
        return suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only details that Play sent back are cached and mapped, so the returned list
                    // can be shorter than ids.
                    details.forEach { productDetails ->
                        products[productDetails.productId] = productDetails
                    }
                    cont.resume(details.map { productToMap(it) })
                } else {
                    Log.e(TAG, "Failed to load products: ${result.responseCode} - ${result.debugMessage}")
                    cont.resume(emptyList())
                }
            }
        }
    }

    /**
     * Accepts a JSON array or comma text: '["a","b"]' gives [a, b]; 'a, b ,,c' fails JSON parsing
     * and gives [a, b, c]. An array with no non-empty strings also falls back to comma splitting
     * of the raw text.
     */
    private fun productIdsFromRemoteConfig(key: String): List<String> {
        val raw = FirebaseRemoteConfig.getInstance().getString(key)
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length())
                .mapNotNull { arr.optString(it, "").takeIf { s -> s.isNotEmpty() } }
                .takeIf { it.isNotEmpty() }
                ?: raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        } catch (_: Exception) {
            raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
    }

    private fun productToMap(details: ProductDetails): Map<String, Any?> {
        val offer = details.oneTimePurchaseOfferDetails
        // priceAmountMicros is divided by 1,000,000 below, so 1_990_000 micros becomes 1.99; a
        // missing offer gives 0.0, "USD" and an empty price string.
        val rawPrice = offer?.priceAmountMicros ?: 0L
        val priceCurrencyCode = offer?.priceCurrencyCode ?: "USD"
        val formattedPrice = offer?.formattedPrice ?: ""
        val currencySymbol = try {
            // java.util.Currency throws for codes it does not know, and the code itself is then
            // used as the symbol.
            java.util.Currency.getInstance(priceCurrencyCode).symbol
        } catch (_: Exception) {
            priceCurrencyCode
        }

        return mapOf(
            "id" to details.productId,
            "title" to details.title,
            "description" to details.description,
            "price" to formattedPrice,
            "rawPrice" to (rawPrice / 1_000_000.0),
            "currencyCode" to priceCurrencyCode,
            "currencySymbol" to currencySymbol
        )
    }

    /**
     * Repeats the price and currency logic of productToMap, but also accepts null details, which
     * leave title and description empty.
     */
    private fun purchaseSuccessResult(
        purchase: Purchase,
        details: ProductDetails?
    ): Map<String, Any?> {
        val productId = purchase.products.firstOrNull() ?: ""
        val offer = details?.oneTimePurchaseOfferDetails
        val priceCurrencyCode = offer?.priceCurrencyCode ?: "USD"
        val formattedPrice = offer?.formattedPrice ?: ""
        val rawPrice = offer?.priceAmountMicros ?: 0L

        val currencySymbol = try {
            java.util.Currency.getInstance(priceCurrencyCode).symbol
        } catch (_: Exception) {
            priceCurrencyCode
        }

        // purchaseTime is epoch milliseconds, formatted as an ISO-8601 UTC timestamp with a
        // literal Z suffix.
        val dateStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(purchase.purchaseTime))

        // Build server verification data as a JSON string
        val serverVerificationData = JSONObject().apply {
            put("orderId", purchase.orderId ?: "")
            put("purchaseToken", purchase.purchaseToken)
            put("productId", productId)
            put("purchaseDate", dateStr)
            put("purchaseState", purchase.purchaseState)
        }.toString()

        val purchaseDetails = mapOf(
            "purchaseID" to (purchase.orderId ?: ""),
            "productID" to productId,
            "verificationData" to mapOf(
                "localVerificationData" to purchase.purchaseToken,
                "serverVerificationData" to serverVerificationData,
                "source" to "google_play"
            ),
            "source" to "google_play",
            "transactionDate" to dateStr,
            "price" to formattedPrice,
            "rawPrice" to (rawPrice / 1_000_000.0),
            "currencyCode" to priceCurrencyCode,
            "currencySymbol" to currencySymbol,
            "title" to (details?.title ?: ""),
            "description" to (details?.description ?: "")
        )

        // Shares the status, source and error keys with errorResult so callers can branch on
        // status alone; error is null and isDebug is false here.
        return mapOf(
            "status" to "purchased",
            "purchaseID" to (purchase.orderId ?: ""),
            "purchaseDetails" to purchaseDetails,
            "source" to "google_play",
            "isDebug" to false,
            "error" to null,
            "productPrice" to (rawPrice / 1_000_000.0),
            "productCurrency" to priceCurrencyCode,
            "productTitle" to (details?.title ?: "")
        )
    }

    /**
     * Every failure path builds its map here; code is one of the fixed strings passed in by
     * callers, such as "TIMEOUT" or "PRODUCT_NOT_FOUND".
     */
    private fun errorResult(code: String, message: String): Map<String, Any?> = mapOf(
        "status" to "error",
        "source" to "google_play",
        "error" to mapOf(
            "code" to code,
            "message" to message,
            "source" to "google_play_billing"
        )
    )
}
