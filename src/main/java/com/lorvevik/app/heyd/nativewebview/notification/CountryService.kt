/*
 * Supplies a two-letter country code, preferring the result of an IP geolocation lookup and
 * otherwise the device locale. The constructor loads a stored code from SharedPreferences if it is
 * younger than seven days. detectIfNeeded or detect refresh the code over the network off the main
 * thread, and a successful result is saved together with its timestamp. getCountryCode, isKorea,
 * source and toBridgeResponse all read the in-memory fields, so they reflect whatever the latest
 * load or detect set.
 */
package com.lorvevik.app.heyd.nativewebview.notification

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Country Detection Service
 *
 * Detects user's country via IP geolocation (ipapi.co) and caches the result
 * in SharedPreferences with 7-day TTL.
 */
class CountryService(context: Context) {

    companion object {
        private const val TAG = "CountryService"
        private const val PREFS_NAME = "country_service"
        private const val KEY_COUNTRY_CODE = "country_code"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_SOURCE = "source"
        private const val CACHE_DURATION_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
        private const val IPAPI_URL = "https://ipapi.co/json/"
        private const val TIMEOUT_MS = 5000
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both fields stay null until a fresh cache entry loads or detect runs; while they are null,
     * callers see the locale country with source locale.
     */
    private var cachedCode: String? = null
    private var cachedSource: String? = null

    init {
        loadFromCache()
    }

    /**
     * Get current country code (e.g., "KR", "US", "JP").
     */
    fun getCountryCode(): String {
        return cachedCode ?: Locale.getDefault().country
    }

    val isKorea: Boolean
        get() = getCountryCode() == "KR"

    val source: String
        get() = cachedSource ?: "locale"

    /**
     * Build the bridge response payload.
     */
    fun toBridgeResponse(): Map<String, Any> {
        val code = getCountryCode()
        // isKorea and isOverseas come from the same code, so exactly one of them is true.
        return mapOf(
            "code" to code,
            "isKorea" to (code == "KR"),
            "isOverseas" to (code != "KR"),
            "source" to source
        )
    }

    /**
     * Detect country via ipapi.co.
     */
    suspend fun detect(): Map<String, Any> {
        // Any failure, including a response with no country_code, ends in the locale fallback
        // below. That fallback is kept only in memory and is never written to preferences.
        try {
            val detected = fetchFromIpApi()
            if (detected != null) {
                cachedCode = detected
                cachedSource = "ipapi"
                saveToCache(detected, "ipapi")
                return toBridgeResponse()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Country detection failed", e)
        }

        // Fallback to locale
        cachedCode = Locale.getDefault().country
        cachedSource = "locale"
        return toBridgeResponse()
    }

    /**
     * Detect country if cache is expired (7-day TTL).
     */
    suspend fun detectIfNeeded() {
        // The timestamp is written only after a successful lookup, so after a locale fallback it
        // stays old, or 0, and the next call tries the network again.
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0)
        val elapsed = System.currentTimeMillis() - timestamp

        if (cachedCode == null || elapsed > CACHE_DURATION_MS) {
            detect()
        }
    }

    // --- Private ---

    private suspend fun fetchFromIpApi(): String? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(IPAPI_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "GET"

            // A non-200 status, a network error, or a connect or read timeout of 5 seconds each
            // return null instead of throwing.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)
                json.optString("country_code", null)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "ipapi request failed", e)
            null
        } finally {
            // disconnect runs on every path, including after an exception.
            connection?.disconnect()
        }
    }

    private fun loadFromCache() {
        val code = prefs.getString(KEY_COUNTRY_CODE, null)
        val source = prefs.getString(KEY_SOURCE, null)
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0)
        val elapsed = System.currentTimeMillis() - timestamp

        // An entry that is exactly seven days old or older is ignored, which leaves the fields
        // null.
        if (code != null && elapsed < CACHE_DURATION_MS) {
            cachedCode = code
            cachedSource = source
        }
    }

    private fun saveToCache(code: String, source: String) {
        // apply writes in the background; detect has already set the in-memory fields, so reads do
        // not wait for this write.
        prefs.edit()
            .putString(KEY_COUNTRY_CODE, code)
            .putString(KEY_SOURCE, source)
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }
}
