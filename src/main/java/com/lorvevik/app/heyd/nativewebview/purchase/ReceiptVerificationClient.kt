/*
 * Sends a purchase receipt to the backend's verification endpoint with the user's ID token as a
 * bearer header and turns each outcome into a flat map. verifyReceipt runs on the IO dispatcher in
 * this order: get the token, open the connection, write a JSON body, check the status, then parse
 * the reply. Every failure it catches returns the map built by errorResponse, so both success and
 * failure results carry "success" and "isValid" keys.
 */
package com.lorvevik.app.heyd.nativewebview.purchase

import android.util.Log
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class ReceiptVerificationClient(
    private val baseUrl: String,
    private val authManager: AuthManager
) {
    companion object {
        private const val TAG = "ReceiptVerification"
        private const val TIMEOUT_MS = 30_000
    }

    suspend fun verifyReceipt(
        productId: String,
        transactionId: String,
        receiptData: String,
        platform: String,
        purchaseToken: String
    ): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            val urlString = "$baseUrl/api/iap/verify"
            val idToken = authManager.getIdTokenSafe()

            if (idToken == null) {
                Log.e(TAG, "Failed to get auth token")
                return@withContext errorResponse("AUTH_ERROR", "Failed to get auth token")
            }

            // Opening the connection has its own try, so a bad URL built from baseUrl returns
            // NETWORK_ERROR before the finally below, which needs a live connection to disconnect.
            val connection = try {
                val url = URL(urlString)
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $idToken")
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    doOutput = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open connection", e)
                return@withContext errorResponse("NETWORK_ERROR", e.message ?: "Unknown error")
            }

            try {
                val body = JSONObject().apply {
                    put("platform", platform)
                    put("receipt_data", receiptData)
                    put("product_id", productId)
                    put("transaction_id", transactionId)
                    put("purchase_token", purchaseToken)
                }

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }

                // Reading responseCode sends the request and waits for the reply, for up to
                // TIMEOUT_MS (30 seconds).
                val responseCode = connection.responseCode
                // Any non-2xx status returns at once without reading the error body; for example,
                // a 401 gives HTTP_ERROR with "HTTP 401".
                if (responseCode !in 200..299) {
                    return@withContext errorResponse("HTTP_ERROR", "HTTP $responseCode")
                }

                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)

                // "isValid" and "verified" both come from the server's "verified" field, and
                // missing fields fall back to defaults, so a reply of {} maps to success false,
                // pulseGranted 0 and newBalance 0.
                mapOf(
                    "success" to json.optBoolean("success", false),
                    "isValid" to json.optBoolean("verified", false),
                    "verified" to json.optBoolean("verified", false),
                    "pulseGranted" to json.optInt("pulse_granted", 0),
                    "newBalance" to json.optInt("balance", 0),
                    "transactionId" to json.optString("transaction_id", "")
                )
            } catch (e: SocketTimeoutException) {
                // This catch comes before the generic one; in the other order, a timeout would be
                // reported as NETWORK_ERROR.
                Log.e(TAG, "Request timed out", e)
                errorResponse("TIMEOUT", "Request timed out")
            } catch (e: Exception) {
                // A reply body that is not valid JSON also ends here, reported as NETWORK_ERROR.
                Log.e(TAG, "Network error", e)
                errorResponse("NETWORK_ERROR", e.message ?: "Unknown error")
            } finally {
                // This also runs after the early HTTP_ERROR return, so the connection is released
                // on that path too.
                connection.disconnect()
            }
        }
    }

    /**
     * Error maps have no pulseGranted or newBalance entries, so callers should check success or
     * isValid before reading those keys.
     */
    private fun errorResponse(code: String, message: String): Map<String, Any> = mapOf(
        "success" to false,
        "isValid" to false,
        "errorCode" to code,
        "errorMessage" to message
    )
}
