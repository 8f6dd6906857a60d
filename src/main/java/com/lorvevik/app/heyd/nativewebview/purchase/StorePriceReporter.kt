/*
 * Turns resolved purchase offerings into a capped list of price records for the device's
 * default-locale country and posts them as one JSON batch over HTTP. report is the entry point: it
 * drops null offerings and claims the in-flight flag, then on an IO coroutine calls buildItems to
 * filter, de-duplicate and cap the packages, and uploadBatch to send them. The flag is the only
 * state shared across calls, and a finally block clears it when the coroutine ends, so a later
 * report can run after that. Upload failures are logged, not thrown to the caller.
 */
package com.lorvevik.app.heyd.nativewebview.purchase

import android.util.Log
import com.revenuecat.purchases.Offering
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the currently listed store price per (productId × country) to `POST /iap/store-price-snapshot`
 * once offerings are resolved. No-op when the country or catalog is empty.
 */
object StorePriceReporter {
    private const val TAG = "StorePriceReporter"
    private const val ENDPOINT_PATH = "/iap/store-price-snapshot"
    /**
     * Caps the records per upload, so packages past the 64th accepted one are not sent.
     */
    private const val MAX_BATCH = 64
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000

    // Guards against re-entry: no new report starts while an upload is in flight.
    private val uploadInFlight = AtomicBoolean(false)
    /**
     * Unstructured scope on the IO dispatcher: each report launches a fire-and-forget job that the
     * caller does not wait for.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun report(baseUrl: String, offerings: List<Offering?>) {
        val nonNull = offerings.filterNotNull()
        if (nonNull.isEmpty()) return
        // A call made while an upload is running is dropped, not queued, so its offerings are not
        // reported by that call.
        if (!uploadInFlight.compareAndSet(false, true)) {
            Log.d(TAG, "report: skip (upload already in flight)")
            return
        }
        scope.launch {
            try {
                val items = buildItems(nonNull)
                if (items.isNotEmpty()) {
                    uploadBatch(baseUrl, items)
                } else {
                    Log.d(TAG, "report: no items to upload")
                }
            } finally {
                // This runs even if buildItems or uploadBatch throws, so the flag cannot stay
                // stuck at true.
                uploadInFlight.set(false)
            }
        }
    }

    private fun buildItems(offerings: List<Offering>): List<Map<String, Any>> {
        // The country comes from the default locale, not from the store; any value that is not
        // exactly two characters makes the whole report empty.
        val country = Locale.getDefault().country.uppercase(Locale.ROOT)
        if (country.length != 2) {
            Log.d(TAG, "report: skip (invalid countryCode='$country')")
            return emptyList()
        }

        val seen = HashSet<String>()
        val items = ArrayList<Map<String, Any>>(MAX_BATCH)

        loop@ for (offering in offerings) {
            for (pkg in offering.availablePackages) {
                val productId = normalizeProductId(pkg.product.id) ?: continue
                // De-duplication uses the normalized id, so the first package seen for a product
                // wins across all offerings, e.g. "a:monthly" and "b:monthly" yield one record.
                if (!seen.add(productId)) continue
                val amountMicros = pkg.product.price.amountMicros
                // Packages whose micro-unit price falls outside this inclusive range are skipped.
                if (amountMicros !in 10_000L..500_000_000_000L) continue
                val currency = pkg.product.price.currencyCode.uppercase(Locale.ROOT)
                // Only three-letter alphabetic codes pass after upper-casing, e.g. "usd" becomes
                // "USD".
                if (currency.length != 3 || !currency.all { it.isLetter() }) continue
                val priceString = pkg.product.price.formatted.takeIf { it.isNotBlank() }
                items += buildMap<String, Any> {
                    put("productId", productId)
                    put("countryCode", country)
                    put("platform", "android")
                    put("amountMicros", amountMicros)
                    put("currencyCode", currency)
                    // The key is left out entirely when the formatted price is blank, so the
                    // server sees no priceString rather than an empty one.
                    if (priceString != null) put("priceString", priceString)
                }
                // The labeled break leaves both loops as soon as the cap is reached.
                if (items.size >= MAX_BATCH) break@loop
            }
        }
        return items
    }

    // Strips a "prefix:" part (e.g. a base-plan suffix separator) from the product id.
    private fun normalizeProductId(rawProductId: String): String? {
        if (rawProductId.isEmpty()) return null
        val separatorIndex = rawProductId.indexOf(':')
        // Ids with no colon, or with a colon as the last character, come back unchanged, e.g.
        // "pro:" stays "pro:".
        if (separatorIndex < 0 || separatorIndex >= rawProductId.length - 1) return rawProductId
        // Keeps everything after the first colon, e.g. "premium:monthly" becomes "monthly" and
        // "a:b:c" becomes "b:c".
        val stripped = rawProductId.substring(separatorIndex + 1)
        return stripped.ifEmpty { null }
    }

    private suspend fun uploadBatch(baseUrl: String, items: List<Map<String, Any>>) {
        withContext(Dispatchers.IO) {
            // Trailing slashes are removed from the base URL first, so exactly one slash separates
            // it from the path.
            val url = baseUrl.trimEnd('/') + ENDPOINT_PATH
            val body = JSONObject().apply {
                put("items", JSONArray().apply { items.forEach { put(JSONObject(it)) } })
            }.toString()

            // If opening the connection fails, for example on a malformed URL, the error is logged
            // and the method returns before any request is sent.
            val conn = try {
                (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    doOutput = true
                    useCaches = false
                }
            } catch (e: Exception) {
                Log.d(TAG, "uploadBatch: open connection failed — ${e.message}")
                return@withContext
            }

            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                // Reading responseCode sends the request and waits for the status, bounded by the
                // read timeout.
                val status = conn.responseCode
                if (status in 200..299) {
                    val responseText = runCatching {
                        conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    }.getOrDefault("")
                    Log.d(TAG, "uploadBatch OK: count=${items.size} status=$status body=$responseText")
                } else {
                    val errorText = runCatching {
                        // errorStream may be null, in which case the log shows null as the body.
                        conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    }.getOrNull()
                    Log.w(TAG, "uploadBatch failed: status=$status body=$errorText")
                }
            } catch (e: Exception) {
                Log.d(TAG, "uploadBatch: network error — ${e.message}")
            } finally {
                try {
                    conn.disconnect()
                } catch (e: Exception) {
                    // Best-effort cleanup; failures are ignored.
                }
            }
        }
    }
}
