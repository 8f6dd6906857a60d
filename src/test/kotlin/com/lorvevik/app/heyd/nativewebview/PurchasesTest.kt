/*
 * Exercises the bridge's purchase handlers against the test hooks of RevenueCat, Play Billing and
 * Remote Config. setOfferingsForTesting supplies packages, approveNextPurchaseForTesting decides
 * whether the next purchase succeeds, and setCatalogForTesting fills the Play catalog. No
 * offerings are available until setOfferings runs, so each test checks its unavailable paths
 * first. Some handlers answer at once; others report through window events, read with awaitEvent
 * for the next one or events for all so far.
 */
package com.lorvevik.app.heyd.nativewebview

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvevik.app.heyd.nativewebview.purchase.CustomerCenterHostActivity
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Coins, products, receipts, paywalls, subscriptions, state, currency, customer center. */
class PurchasesTest : AppTest() {
    /**
     * The store product id is the package id with a store: prefix, and the price is in micros: the
     * default 4_990_000 is 4.99 USD, which a purchase later reports as productPrice.
     */
    private fun pkg(id: String, type: PackageType, micros: Long = 4_990_000) =
        Package(id, type, StoreProduct("store:$id", "Title $id", "Desc", Price("$4.99", micros, "USD")))

    private fun setOfferings() {
        // The escaped dollar keeps Kotlin from reading a template, so the package id is literally
        // $rc_monthly; default is also the current offering.
        val current = Offering("default", listOf(pkg("\$rc_monthly", PackageType.MONTHLY), pkg("annual", PackageType.ANNUAL)))
        val dart = Offering("dart_packages", listOf(pkg("dart_100", PackageType.WEEKLY)))
        Purchases.setOfferingsForTesting(Offerings(current, mapOf("default" to current, "dart_packages" to dart)))
    }

    @Test
    fun buyingCoinsReportsToPurchasedApp() {
        // Either productId or id names the package; with neither, the call fails at once.
        assertEquals("Missing productId", call("purchase", mapOf("x" to 1)).error)

        // With no offerings the call still answers null, and the failure arrives only as the
        // purchasedApp event.
        assertNull(call("purchase", mapOf("productId" to "dart_100")).result)
        assertEquals("revenuecat_package_unavailable", awaitEvent("window.purchasedApp").getJSONObject("error").getString("code"))

        setOfferings()
        // No purchase was approved, so it ends canceled and no balance refresh is sent.
        call("purchase", mapOf("id" to "dart_100"))
        assertEquals("canceled", awaitEvent("window.purchasedApp").getString("status"))
        assertTrue(events("window.onRefreshDartBalance").isEmpty())

        Purchases.approveNextPurchaseForTesting()
        call("purchase", mapOf("productId" to "store:dart_100"))
        val bought = awaitEvent("window.purchasedApp")
        assertEquals("purchased", bought.getString("status"))
        assertTrue(bought.getBoolean("rcVerified"))
        assertEquals(4.99, bought.getDouble("productPrice"), 0.0)
        assertEquals("DRT", awaitEvent("window.onRefreshDartBalance").getString("code"))
    }

    @Test
    fun productListsComeFromRevenueCatElsePlayBilling() {
        // Remote Config names coin_1 and coin_2, but the Play catalog has only coin_1. The
        // fallback list therefore holds one product, where 1_990_000 micros gives 1.99. It is
        // marked legacy_iap because RevenueCat has no offering yet.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("inapp_products" to "[\"coin_1\",\"coin_2\"]"))
        BillingClient.setCatalogForTesting(listOf(
            ProductDetails("coin_1", "Coins", "100 coins", ProductDetails.OneTimePurchaseOfferDetails(1_990_000, "KRW", "₩1,990"))
        ))
        val fallback = call("getProducts").result as JSONArray
        assertEquals(1, fallback.length())
        assertEquals("legacy_iap", fallback.getJSONObject(0).getString("source"))
        assertEquals("revenuecat_offering_empty", fallback.getJSONObject(0).getString("availabilityReason"))
        assertEquals(1.99, fallback.getJSONObject(0).getDouble("rawPrice"), 0.0)

        setOfferings()
        // With offerings set, the list comes from RevenueCat; its three entries match the three
        // packages set across both offerings.
        val products = call("refreshProducts").result as JSONArray
        assertEquals(3, products.length())
        assertEquals("revenuecat", products.getJSONObject(0).getString("source"))
        assertEquals(0, (call("getPromotionProducts").result as JSONArray).length())

        val monthly = call("getSubscriptionProduct").map
        assertEquals("\$rc_monthly", monthly.getString("packageLookupKey"))
    }

    @Test
    fun receiptsAndBalance() {
        // Missing fields fail as a call error, but without a signed-in user the answer is a map
        // carrying errorCode AUTH_ERROR.
        assertEquals("Missing required fields: productId, receiptData", call("verifyReceipt", mapOf("productId" to "p")).error)
        assertEquals("AUTH_ERROR", call("verifyReceipt", mapOf("productId" to "p", "receiptData" to "r")).map.getString("errorCode"))
        // Signed in, the backend stand-in answers: unpaid, as billing is not rebuilt.
        call("login", "Google")
        val unpaid = call("verifyReceipt", mapOf("productId" to "p", "receiptData" to "r", "transactionId" to "tx-1")).map
        assertEquals("tx-1", unpaid.getString("transactionId"))
        assertFalse(unpaid.getBoolean("verified"))
        assertEquals(0, unpaid.getInt("pulseGranted"))
        assertFalse(unpaid.has("errorCode"))

        assertNull(call("notifyPurchaseVerified", mapOf("balance" to 120)).result)
        assertEquals(120, awaitEvent("window.onPurchaseVerified").getInt("balance"))

        val balance = call("refreshDartBalance").map
        assertEquals(balance.getLong("timestamp"), awaitEvent("window.onRefreshDartBalance").getLong("timestamp"))
        assertEquals(true, call("dismissPurchaseLoading").map.getBoolean("success"))

        // An empty code reads the DRT balance, 0 here; any other code, such as GEM, is
        // unavailable.
        val drt = call("getVirtualCurrencyBalance", mapOf("code" to "")).map
        assertEquals(true, drt.getBoolean("success"))
        assertEquals(0, drt.getInt("DRT"))
        assertEquals("virtual_currency_unavailable", call("getVirtualCurrencyBalance", mapOf("code" to "GEM")).map.getString("error"))
    }

    @Test
    fun paywallsAnswerOnPaywallResult() {
        val missing = call("openSubscription").map
        assertEquals("offering_not_found", missing.getString("error"))
        assertEquals("default", awaitEvent("window.onPaywallResult").getString("offeringId"))

        setOfferings()
        // Each handler opens the paywall of its offering. Here it closes cancelled, and the same
        // result is both returned and sent as the latest onPaywallResult.
        for ((handler, offering) in listOf("showPaywall" to "default", "showDartPaywall" to "dart_packages", "openPulsePurchase" to "dart_packages")) {
            val result = call(handler).map
            assertTrue(result.getBoolean("cancelled"))
            assertEquals(offering, result.getString("offeringId"))
            assertEquals(offering, events("window.onPaywallResult").last().getString("offeringId"))
        }
    }

    @Test
    fun subscribingToAPackage() {
        // Checks run in order: productId is required, then an offering must exist, then the period
        // must match a package. daily matches none, while Yearly is accepted despite its case and
        // fails only because nothing was approved.
        assertEquals("invalid_args", call("purchaseSubscriptionPackage", mapOf("period" to "monthly")).map.getString("error"))
        assertEquals("offering_not_found", call("purchaseSubscriptionPackage", mapOf("productId" to "x")).map.getString("error"))
        setOfferings()
        assertEquals("product_not_found", call("purchaseSubscriptionPackage", mapOf("productId" to "x", "period" to "daily")).map.getString("error"))
        assertEquals("cancelled", call("purchaseSubscriptionPackage", mapOf("productId" to "x", "period" to "Yearly")).map.getString("error"))

        Purchases.approveNextPurchaseForTesting()
        val bought = call("purchaseSubscriptionPackage", mapOf("productId" to "x", "period" to "monthly")).map
        assertTrue(bought.getBoolean("purchased"))
        assertEquals("store:\$rc_monthly", bought.getString("storeProductId"))
        assertEquals("store:\$rc_monthly", awaitEvent("window.onSubscriptionComplete").getString("storeProductId"))
    }

    @Test
    fun subscriptionStateOnStartResumeAndRestore() {
        val info = call("getCustomerInfo").map
        assertTrue(info.getBoolean("success"))
        assertFalse(info.getBoolean("isActive"))
        assertEquals("inactive", info.getString("availability"))

        // Pausing and resuming the activity sends a fresh subscription state tagged with source
        // onResume.
        controller.pause().resume()
        val resumed = awaitEvent("window.onSubscriptionStateChanged")
        assertEquals("onResume", resumed.getString("source"))
        assertEquals("inactive", resumed.getString("status"))

        assertTrue(call("restorePurchases").map.getBoolean("success"))
        assertEquals(false, awaitEvent("window.onRestoreCompleted").getBoolean("isActive"))
    }

    @Test
    fun customerCenterAnswersDismissedWhenClosed() {
        // Posted with its own callbackId because the answer comes only when the customer center
        // host activity finishes.
        post("""{"callbackId":"cb_500","handlerName":"showCustomerCenter","args":[]}""")
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(CustomerCenterHostActivity::class.java.name, started.component?.className)
        // The host holds its listener weakly: the answer must survive a collection.
        System.gc()
        // The host is built from the started intent and taken through destroy; closing it answers
        // cb_500 with dismissed and presented true.
        Robolectric.buildActivity(CustomerCenterHostActivity::class.java, started).setup().pause().stop().destroy()
        val closed = reply("cb_500").map
        assertEquals("dismissed", closed.getString("action"))
        assertTrue(closed.getBoolean("presented"))
    }
}
