// Stand-in for the app's own backend (app.example, api-prod.example, store.example; a server that can't be had here).
// An HTTPS server on 127.0.0.1:443 that serves the endpoints the app calls and keeps what it is sent in memory.
// stubs/backend/hosts points the three names here; stubs/backend/backend.p12 is its key and the client's trust store.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object BackendServer {
    data class PushToken(val userId: String?, val permissionStatus: String, val preferences: String?)

    val pushTokens = ConcurrentHashMap<String, PushToken>()
    val openedDeliveries = CopyOnWriteArrayList<String>()
    /** The latest price snapshot (JSON text) per product and country. */
    val storePrices = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    /** Starts the server once; the key store is the JVM's trust store (`javax.net.ssl.trustStore`). */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val json = try {
            JSONObject(body.ifBlank { "{}" })
        } catch (_: Exception) {
            return reply(exchange, 400, JSONObject().put("error", "Malformed JSON"))
        }
        val (status, answer) = when (exchange.requestMethod + " " + exchange.requestURI.path) {
            "POST /api/v1/auth/social/exchange" -> exchangeSocialToken(json)
            "POST /api/iap/verify" -> verifyReceipt(exchange.requestHeaders.getFirst("Authorization"), json)
            "POST /api/v1/push/tokens/register" -> registerToken(json)
            "POST /api/v1/push/tokens/heartbeat" -> knownToken(json) { token, _ -> 200 to record(token) }
            "POST /api/v1/push/tokens/disassociate" -> knownToken(json) { token, known ->
                pushTokens[token] = known.copy(userId = null)
                200 to record(token)
            }
            "PUT /api/v1/push/tokens/preferences" -> knownToken(json) { token, known ->
                val preferences = json.optJSONObject("preferences") ?: return@knownToken 400 to error("Missing preferences")
                pushTokens[token] = known.copy(preferences = preferences.toString())
                200 to record(token)
            }
            "POST /api/v1/push/deliveries/open" -> {
                val deliveryId = json.optString("delivery_id")
                if (deliveryId.isBlank()) {
                    400 to error("Missing delivery_id")
                } else {
                    openedDeliveries += deliveryId
                    200 to JSONObject().put("delivery_id", deliveryId)
                }
            }
            "POST /iap/store-price-snapshot" -> storePriceSnapshot(json)
            else -> 404 to error("No such endpoint")
        }
        reply(exchange, status, answer)
    }

    /** A Naver or Kakao access token becomes a custom token for the same uid every time. */
    private fun exchangeSocialToken(json: JSONObject): Pair<Int, JSONObject> {
        val provider = json.optString("provider")
        val accessToken = json.optString("access_token")
        if (provider.isBlank() || accessToken.isBlank()) return 400 to error("Missing provider or access_token")
        if (provider !in setOf("naver", "kakao")) return 400 to error("Unsupported provider: $provider")
        val uid = UUID.nameUUIDFromBytes("$provider:$accessToken".toByteArray()).toString()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = encoder.encodeToString(JSONObject().put("uid", uid).put("provider", provider).toString().toByteArray())
        return 200 to JSONObject().put("custom_token", "$header.$claims.")
    }

    /** Billing is not rebuilt: every receipt is unverified and grants nothing. */
    private fun verifyReceipt(authorization: String?, json: JSONObject): Pair<Int, JSONObject> {
        val bearer = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (bearer.isNullOrBlank()) return 401 to error("Missing bearer token")
        return 200 to JSONObject()
            .put("success", false)
            .put("verified", false)
            .put("pulse_granted", 0)
            .put("transaction_id", json.optString("transaction_id"))
    }

    private fun registerToken(json: JSONObject): Pair<Int, JSONObject> {
        val token = json.optString("token")
        if (token.isBlank()) return 400 to error("Missing token")
        val userId = json.optString("user_id").ifEmpty { null }
        pushTokens[token] = PushToken(userId, json.optString("permission_status"), pushTokens[token]?.preferences)
        return 200 to record(token)
    }

    private fun knownToken(json: JSONObject, action: (String, PushToken) -> Pair<Int, JSONObject>): Pair<Int, JSONObject> {
        val token = json.optString("token")
        if (token.isBlank()) return 400 to error("Missing token")
        val known = pushTokens[token] ?: return 404 to error("Unknown token")
        return action(token, known)
    }

    private fun storePriceSnapshot(json: JSONObject): Pair<Int, JSONObject> {
        val items = json.optJSONArray("items") ?: return 400 to error("Missing items")
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            storePrices[item.optString("productId") + "/" + item.optString("countryCode")] = item.toString()
        }
        return 200 to JSONObject().put("received", items.length())
    }

    private fun record(token: String): JSONObject {
        val known = pushTokens.getValue(token)
        return JSONObject().put("token", token).put("user_id", known.userId ?: JSONObject.NULL)
            .put("permission_status", known.permissionStatus)
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
