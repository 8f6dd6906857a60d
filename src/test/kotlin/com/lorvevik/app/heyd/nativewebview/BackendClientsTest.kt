package com.lorvevik.app.heyd.nativewebview

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import com.lorvevik.app.heyd.nativewebview.auth.SocialLoginHelper
import com.lorvevik.app.heyd.nativewebview.notification.PushTokenManager
import com.lorvevik.app.heyd.nativewebview.purchase.ReceiptVerificationClient
import com.lorvevik.app.heyd.nativewebview.purchase.StorePriceReporter
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The project's backend clients against a server on this machine, through their base URL. */
@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    class Request(val method: String, val path: String, val authorization: String?, val body: String) {
        val json: JSONObject get() = JSONObject(body)
    }

    private val requests = LinkedBlockingQueue<Request>()
    /**
     * Read by the handler on each request, so changing them affects only requests made afterwards.
     */
    private var status = 200
    private var responseBody = "{}"
    /**
     * Port 0 lets the system pick a free port, which baseUrl reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.use { it.readBytes().decodeToString() }
            requests += Request(exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders.getFirst("Authorization"), body)
            val bytes = responseBody.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @After
    fun stopServer() = server.stop(0)

    /**
     * Waits up to five seconds, since the clients send from their own threads.
     */
    private fun next(): Request = requests.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("No request arrived")

    @Test
    fun pushTokenRequestsAndTheHeartbeatWindow() {
        val ptm = PushTokenManager(context, baseUrl)
        ptm.registerToken("tok-1", "user-1")
        val register = next()
        assertEquals("/api/v1/push/tokens/register", register.path)
        assertEquals("tok-1", register.json.getString("token"))
        assertEquals("user-1", register.json.getString("user_id"))
        assertEquals("authorized", register.json.getString("permission_status"))

        val prefs = context.getSharedPreferences("push_token_prefs", Context.MODE_PRIVATE)
        // The heartbeat is throttled by last_heartbeat_at: at 299,000 ms ago it sends nothing and
        // at 301,000 ms ago it sends one. The call right after finds a fresh timestamp and sends
        // nothing, so the next request seen is the preferences PUT.
        prefs.edit().putLong("last_heartbeat_at", System.currentTimeMillis() - 299_000).commit()
        ptm.heartbeat()
        prefs.edit().putLong("last_heartbeat_at", System.currentTimeMillis() - 301_000).commit()
        ptm.heartbeat()
        val heartbeat = next()
        assertEquals("/api/v1/push/tokens/heartbeat", heartbeat.path)
        assertEquals("user-1", heartbeat.json.getString("user_id"))
        ptm.heartbeat()

        ptm.syncPreferences(mapOf("marketing" to false))
        val sync = next()
        assertEquals("PUT" to "/api/v1/push/tokens/preferences", sync.method to sync.path)
        assertFalse(sync.json.getJSONObject("preferences").getBoolean("marketing"))

        // A non-boolean preference value such as "x" is read as true, while real booleans keep
        // their value.
        responseBody = """{"preferences":{"a":false,"b":"x"}}"""
        val fetched = LinkedBlockingQueue<Map<String, Boolean>>()
        ptm.fetchPreferences { fetched += it }
        assertEquals("/api/v1/push/tokens/preferences?token=tok-1", next().path)
        assertEquals(mapOf("a" to false, "b" to true), fetched.poll(5, TimeUnit.SECONDS))

        // Logout disassociates the token and clears currentUserId; the next login registers again
        // with the new user.
        ptm.onUserLogout()
        assertEquals("/api/v1/push/tokens/disassociate", next().path)
        assertNull(ptm.currentUserId)
        ptm.onUserLogin("user-2")
        assertEquals("user-2", next().json.getString("user_id"))
        ptm.recordOpen("d-9")
        assertEquals("d-9", next().json.getString("delivery_id"))
    }

    @Test
    fun receiptVerificationAnswersAndErrorCodes() = runBlocking {
        val client = ReceiptVerificationClient(baseUrl, AuthManager())
        // Without a signed-in user the client answers with AUTH_ERROR.
        assertEquals("AUTH_ERROR", client.verifyReceipt("p", "t", "r", "google_play", "pt")["errorCode"])

        FirebaseAuth.getInstance().signInWithCustomToken("buyer")
        responseBody = """{"success":true,"verified":true,"pulse_granted":100,"balance":250,"transaction_id":"tx"}"""
        val ok = client.verifyReceipt("p", "t", "r", "google_play", "pt")
        val sent = next()
        assertEquals("/api/iap/verify", sent.path)
        assertTrue(sent.authorization!!.startsWith("Bearer "))
        assertEquals("pt", sent.json.getString("purchase_token"))
        // Snake-case response fields are renamed: pulse_granted becomes pulseGranted, balance
        // becomes newBalance, transaction_id becomes transactionId, and verified is also given as
        // isValid.
        assertEquals(mapOf("success" to true, "isValid" to true, "verified" to true, "pulseGranted" to 100, "newBalance" to 250, "transactionId" to "tx"), ok)

        // A 401 status is reported as errorMessage "HTTP 401", while a 200 body that is not JSON
        // is reported with the NETWORK_ERROR code.
        status = 401
        assertEquals("HTTP 401", client.verifyReceipt("p", "t", "r", "google_play", "pt")["errorMessage"])
        status = 200
        responseBody = "not json"
        assertEquals("NETWORK_ERROR", client.verifyReceipt("p", "t", "r", "google_play", "pt")["errorCode"])
    }

    @Test
    fun storePricesAreReportedByTheirRules() {
        fun pkg(id: String, micros: Long, currency: String = "KRW", formatted: String = "₩1,000") =
            Package(id, PackageType.MONTHLY, StoreProduct(id, id, "", Price(formatted, micros, currency)))
        // Of six packages the test expects two items. The first is sub:monthly, reported as
        // productId monthly with 1,000,000,000 micros and country KR. The second is coins, with
        // its currency upper-cased to USD and no priceString for its blank formatted price. The
        // second monthly, the zero price, the KR1 currency and the 600,000,000,000-micro amount do
        // not appear.
        val offerings = listOf(
            Offering("a", listOf(pkg("sub:monthly", 1_000_000_000), pkg("monthly", 5_000_000_000), pkg("free", 0), pkg("bad", 1_000_000, "KR1"))),
            Offering("b", listOf(pkg("coins", 99_000_000, "usd", " "), pkg("huge", 600_000_000_000))),
        )
        val saved = Locale.getDefault()
        // The Korean default locale supplies the KR country code; the old locale is restored in
        // finally so other tests are unaffected.
        Locale.setDefault(Locale.KOREA)
        try {
            var sent: Request? = null
            val end = System.currentTimeMillis() + 10_000
            // A report is dropped while another upload is in flight; ask again until one arrives.
            while (sent == null && System.currentTimeMillis() < end) {
                StorePriceReporter.report(baseUrl, offerings)
                sent = requests.poll(200, TimeUnit.MILLISECONDS)
            }
            val items = sent!!.json.getJSONArray("items")
            assertEquals("/iap/store-price-snapshot", sent.path)
            assertEquals(2, items.length())
            val first = items.getJSONObject(0)
            assertEquals("monthly", first.getString("productId"))
            assertEquals(1_000_000_000, first.getLong("amountMicros"))
            assertEquals("KR", first.getString("countryCode"))
            val second = items.getJSONObject(1)
            assertEquals("USD", second.getString("currencyCode"))
            assertFalse(second.has("priceString"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun socialTokenExchange() = runBlocking {
        responseBody = """{"custom_token":"ct-1"}"""
        // The provider's access token is posted to the exchange endpoint, and custom_token is
        // returned from the answer.
        assertEquals("ct-1", SocialLoginHelper.exchangeSocialToken(baseUrl, "naver", "at-1"))
        val sent = next()
        assertEquals("/api/v1/auth/social/exchange", sent.path)
        assertEquals("at-1", sent.json.getString("access_token"))

        // A server error and a 200 answer without custom_token must both throw
        // IllegalStateException.
        for ((code, body) in listOf(500 to """{"custom_token":"x"}""", 200 to "{}")) {
            status = code
            responseBody = body
            try {
                SocialLoginHelper.exchangeSocialToken(baseUrl, "kakao", "at-2")
                fail("$code $body")
            } catch (_: IllegalStateException) {
            }
        }
    }
}
