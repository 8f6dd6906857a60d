/*
 * Tests the services behind the bridge directly under RobolectricTestRunner, without the app
 * activity: the deep-link router, the country cache, RevenueCat subscription state and result
 * maps, Play Billing products and the auth token cache. FirebaseAuth, the Play catalog and
 * RevenueCatService keep process-wide state, so reset restores all three after every test. The
 * info and entitlement helpers build the RevenueCat objects fed into them. Suspending calls that
 * dispatch to the main thread go through onMain, which keeps the Robolectric main looper turning
 * while they run.
 */
package com.lorvevik.app.heyd.nativewebview

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import com.lorvevik.app.heyd.nativewebview.deeplink.DeepLinkRouter
import com.lorvevik.app.heyd.nativewebview.notification.CountryService
import com.lorvevik.app.heyd.nativewebview.purchase.CustomerCenterPresenter
import com.lorvevik.app.heyd.nativewebview.purchase.InAppPurchaseService
import com.lorvevik.app.heyd.nativewebview.purchase.PaywallPresenter
import com.lorvevik.app.heyd.nativewebview.purchase.RevenueCatService
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.models.Transaction
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the bridge calls rest on: routing, caches, subscription state, result maps, products, tokens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Recording an empty CustomerInfo leaves RevenueCatService with no entitlements, the inactive
     * state the subscription tests start from.
     */
    @After
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        BillingClient.setCatalogForTesting(emptyList())
        RevenueCatService.recordCustomerInfoSuccess(info(emptyMap()))
    }

    /** Runs a suspending call on the main thread while its looper keeps turning. */
    private fun <T> onMain(block: suspend () -> T): T {
        // The test runs on the main thread, and Robolectric's main looper runs posted work only
        // when idled. Awaiting directly would block the thread the coroutine needs, so the loop
        // idles it in 5 ms steps until completion; await then returns the value or rethrows.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    private fun info(entitlements: Map<String, EntitlementInfo>, transactions: List<Transaction> = emptyList()) =
        CustomerInfo(EntitlementInfos(entitlements), emptySet(), transactions, "app-user", null)

    /**
     * willRenew mirrors active, and the product id is prod_ plus the id, so prod_b below comes
     * from entitlement b.
     */
    private fun entitlement(id: String, active: Boolean, unsubscribed: Date? = null, billingIssue: Date? = null, purchased: Date = Date(0)) =
        EntitlementInfo(id, active, willRenew = active, productIdentifier = "prod_$id", latestPurchaseDate = purchased,
            expirationDate = Date(0), unsubscribeDetectedAt = unsubscribed, billingIssueDetectedAt = billingIssue)

    @Test
    fun deepLinkRouterSchemesHostsAndParameters() {
        val router = DeepLinkRouter("https://app.example", setOf("app.example"))
        // Worked cases: spaces in name are percent-encoded, and an empty q still wins over query.
        // An empty chat_id falls back to the base even with id=5. http, other schemes, relative
        // links and foreign hosts fall back to the base, while subdomains pass, and a webview url
        // on another host gets an external: prefix.
        val cases = mapOf(
            "glaze://page?name=a b" to "https://app.example/a%20b",
            "glaze://page" to "https://app.example",
            "heyd://content?id=9" to "https://app.example/content/9",
            "glaze://search?q=&query=x" to "https://app.example/search?q=",
            "glaze://search" to "https://app.example/search",
            "glaze://chat?chat_id=&id=5" to "https://app.example",
            "glaze://chat?id=5" to "https://app.example/chat/5",
            "glaze://activity" to "https://app.example/activity?tab=history",
            "glaze://history" to "https://app.example/history?tab=Top-up",
            "glaze://setting?page=push" to "https://app.example/setting/push",
            "glaze://notifications" to "https://app.example/notification",
            "glaze://webview?path=%3Ftab%3Da" to "https://app.example?tab=a",
            "glaze://webview?url=http://app.example/x" to "https://app.example",
            "glaze://webview?url=https://evil.example/x" to "external:https://evil.example/x",
            "glaze://unknown" to "https://app.example",
            "https://sub.app.example/p" to "https://sub.app.example/p",
            "https://badapp.example/p" to "https://app.example",
            "http://app.example/p" to "https://app.example",
            "ftp://app.example/p" to "https://app.example",
            "relative/path" to "https://app.example",
        )
        for ((link, expected) in cases) assertEquals(link, expected, router.processDeepLink(link))
    }

    @Test
    fun countryServiceCacheAndLocaleFallback() {
        val prefs = context.getSharedPreferences("country_service", Context.MODE_PRIVATE)
        // Writes the cache straight into country_service; with a fresh timestamp it is used as is,
        // and detectIfNeeded leaves the ipapi source in place.
        prefs.edit().putString("country_code", "KR").putString("source", "ipapi").putLong("timestamp", System.currentTimeMillis()).commit()
        val fresh = CountryService(context)
        assertTrue(fresh.isKorea)
        assertEquals(mapOf("code" to "KR", "isKorea" to true, "isOverseas" to false, "source" to "ipapi"), fresh.toBridgeResponse())
        runBlocking { fresh.detectIfNeeded() }
        assertEquals("ipapi", fresh.source)

        // 8 days is 691,200,000 ms, past the cache lifetime, so the service ignores the cache and
        // takes the device locale with source locale.
        prefs.edit().putLong("timestamp", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit()
        val expired = CountryService(context)
        assertEquals(Locale.getDefault().country, expired.getCountryCode())
        assertEquals("locale", expired.source)
    }

    @Test
    fun subscriptionStateStatusOrderAndAvailability() {
        // An entitlement under another id does not count: both status and availability read
        // inactive.
        RevenueCatService.recordCustomerInfoSuccess(info(mapOf("other" to entitlement("other", true))))
        val none = RevenueCatService.currentSubscriptionState("t")
        assertEquals("inactive", none["status"])
        assertEquals("inactive", none["availability"])
        assertEquals("app-user", none["originalAppUserId"])

        val now = Date()
        // Precedence: a billing issue while still active is grace_period, a billing issue once
        // inactive is expired, an unsubscribe alone is canceled, and otherwise the status is
        // active. availability is available whenever a candidate entitlement exists.
        val cases = listOf(
            entitlement("premium", true, unsubscribed = now, billingIssue = now) to "grace_period",
            entitlement("premium", false, billingIssue = now) to "expired",
            entitlement("premium", true, unsubscribed = now) to "canceled",
            entitlement("premium", true) to "active",
        )
        for ((ent, status) in cases) {
            RevenueCatService.recordCustomerInfoSuccess(info(mapOf("premium" to ent)))
            val state = RevenueCatService.currentSubscriptionState("t")
            assertEquals(status, state["status"])
            assertEquals("available", state["availability"])
            assertEquals(ent.billingIssueDetectedAt != null, state["billingIssue"])
        }
        assertTrue(RevenueCatService.isSubscriptionActive())

        // The first candidate wins even when inactive.
        RevenueCatService.recordCustomerInfoSuccess(info(mapOf("premium" to entitlement("premium", true), "glaze_premium" to entitlement("glaze_premium", false))))
        // Active premium beside inactive glaze_premium gives false, so glaze_premium is looked at
        // first.
        assertFalse(RevenueCatService.isSubscriptionActive())

        // A failure after a success keeps the cached state but marks it cache_fallback, with the
        // PurchasesError code's name as errorCode.
        RevenueCatService.recordCustomerInfoFailure(PurchasesTransactionException(PurchasesError(PurchasesErrorCode.StoreProblemError, "store down"), false))
        val failed = RevenueCatService.currentSubscriptionState("t")
        assertEquals("cache_fallback", failed["availability"])
        assertEquals("StoreProblemError", failed["errorCode"])
        // Without a PurchasesError, errorCode is the exception's simple class name; an anonymous
        // class has an empty simple name, which gives unknown_error.
        assertEquals("RuntimeException", RevenueCatService.errorCode(RuntimeException()))
        assertEquals("unknown_error", RevenueCatService.errorCode(object : Exception() {}))
    }

    @Test
    fun paywallAndCustomerCenterResultMaps() {
        // newer is later by date, so productId and transactionId come from coin_50 and tx-new.
        val older = Transaction("coin_10", "tx-old", Date(1_000))
        val newer = Transaction("coin_50", "tx-new", Date(2_000))
        val purchased = PaywallPresenter.resultToWebMap(PaywallResult.Purchased(info(mapOf("premium" to entitlement("premium", true)), listOf(older, newer))))
        assertEquals(listOf(true, true, "coin_50", "tx-new"), listOf(purchased["purchased"], purchased["isActive"], purchased["productId"], purchased["transactionId"]))

        // Restored picks the active entitlement with the latest purchase date: a at 5 and b at 9
        // are active, c at 20 is not, so prod_b. No premium entitlement is present, so isActive is
        // false, and no transaction is given.
        val restored = PaywallPresenter.resultToWebMap(PaywallResult.Restored(info(mapOf(
            "a" to entitlement("a", true, purchased = Date(5)), "b" to entitlement("b", true, purchased = Date(9)), "c" to entitlement("c", false, purchased = Date(20))))))
        assertEquals(listOf(true, false, "prod_b", null), listOf(restored["restored"], restored["isActive"], restored["productId"], restored["transactionId"]))
        assertEquals("paywall_error", PaywallPresenter.resultToWebMap(PaywallResult.Error(PurchasesError(PurchasesErrorCode.StoreProblemError, "")))["error"])
        assertEquals("cancelled", PaywallPresenter.resultToWebMap(PaywallResult.Cancelled)["error"])

        assertEquals(true, CustomerCenterPresenter.resultToWebMap(CustomerCenterPresenter.Result.Restored(info(mapOf("premium" to entitlement("premium", true)))))["isActive"])
        assertEquals("customer_center_error", CustomerCenterPresenter.resultToWebMap(CustomerCenterPresenter.Result.Failed(RuntimeException()))["error"])
        assertEquals(false, CustomerCenterPresenter.resultToWebMap(CustomerCenterPresenter.Result.Unavailable("x"))["presented"])
    }

    @Suppress("DEPRECATION")
    @Test
    fun playBillingProductIdsAndPurchaseOutcomes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The catalog holds only a and c, so any other configured id is dropped on load.
        BillingClient.setCatalogForTesting(listOf("a", "c").map { ProductDetails(it, it, "", null) })
        val service = InAppPurchaseService(activity)
        service.stop()
        service.start()
        val config = FirebaseRemoteConfig.getInstance()
        fun idsFor(raw: String): List<Any?> {
            config.setDefaultsAsync(mapOf("inapp_products" to raw))
            return onMain { service.loadProducts() }.map { it["id"] }
        }
        // Both formats are read: a comma list is trimmed with empty items dropped, and b falls out
        // because the catalog lacks it. A JSON array drops blank entries, and [] or blank text
        // yields nothing.
        assertEquals(listOf("a", "c"), idsFor("a, b,,c"))
        assertEquals(listOf("a"), idsFor("[\"a\", \"\"]"))
        assertEquals(emptyList<Any?>(), idsFor("[]"))
        assertEquals(emptyList<Any?>(), idsFor(" "))

        // Products loaded earlier stay purchasable; one the store never returned is not.
        val notLoaded = onMain { service.purchase("b") }
        assertEquals("PRODUCT_NOT_FOUND", (notLoaded["error"] as Map<*, *>)["code"])
        assertEquals("canceled", onMain { service.purchase("c") }["status"])
        config.setDefaultsAsync(mapOf("inapp_products" to "c"))
        // c was built with no offer details, so it reports USD and 0.0.
        val free = onMain { service.loadProducts() }.single()
        assertEquals("USD" to 0.0, free["currencyCode"] to free["rawPrice"])
        service.stop()
    }

    @Test
    fun authTokenExpiryAndProvider() {
        FirebaseAuth.getInstance().signInWithCustomToken("member-1")
        val manager = AuthManager()
        val cached = AuthManager::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }
        // Builds a three-part token whose middle part is base64url JSON with exp in seconds; the
        // outer parts carry nothing.
        fun token(expiresIn: Long): String {
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            val payload = JSONObject().put("exp", System.currentTimeMillis() / 1000 + expiresIn).toString()
            return "h." + Base64.encodeToString(payload.toByteArray(), flags) + ".s"
        }
        // A cached token expiring in 1,000 s is reused, while one expiring in 100 s or an
        // unreadable one makes the manager fetch another; its expiry margin lies between the two.
        val lasting = token(1_000)
        cached.set(manager, lasting)
        assertEquals(lasting, runBlocking { manager.getIdTokenSafe() })
        for (stale in listOf(token(100), "garbage")) {
            cached.set(manager, stale)
            assertNotEquals(stale, runBlocking { manager.getIdTokenSafe() })
        }
        assertEquals("unknown", manager.getProvider())

        runBlocking { manager.signOut() }
        assertNull(runBlocking { manager.getIdTokenSafe() })
        assertNull(runBlocking { manager.forceRefreshIdToken() })
        manager.destroy()
    }
}
