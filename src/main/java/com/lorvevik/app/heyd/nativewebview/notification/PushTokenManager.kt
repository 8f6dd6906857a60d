/*
 * Keeps the device's FCM token and the signed-in user id in private SharedPreferences and reports
 * them to a backend through JSON calls over HttpURLConnection. Public methods update the stored
 * state on the caller's thread, then launch the network call on an IO coroutine scope, so callers
 * never wait for the network. Register and heartbeat payloads carry the locale, the time zone and
 * a permission status computed at send time. Heartbeats are throttled by a timestamp also kept in
 * preferences. HTTP failures are logged and swallowed, so nothing reaches callers except
 * fetchPreferences' callback.
 */
package com.lorvevik.app.heyd.nativewebview.notification

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Enregistrement léger des tokens push FCM.
 *
 * - registerToken() — enregistre ou met à jour le token dans le backend
 * - heartbeat()     — ping de liveness throttlé
 * - disassociate()  — détache le token du user
 * - onUserLogin()   — persiste le user_id et rattache le token
 * - onUserLogout()  — détache le token du user
 */
class PushTokenManager(
    private val context: Context,
    private val baseUrl: String
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val hasAskedPermission: Boolean
        get() = prefs.getBoolean(KEY_HAS_ASKED_PERMISSION, false)

    fun markPermissionAsked() {
        prefs.edit().putBoolean(KEY_HAS_ASKED_PERMISSION, true).apply()
    }

    /**
     * The order of checks matters: enabled notifications report "authorized" even if the
     * permission was never asked. Below Android 13, a disabled state always reports "denied".
     */
    private fun resolvePermissionStatus(): String {
        val manager = NotificationManagerCompat.from(context)
        // Sur Android 13+, tant que la permission n'a pas été demandée, le statut reste indéterminé.
        return when {
            manager.areNotificationsEnabled() -> "authorized"
            // This case only applies on Android 13+ before markPermissionAsked has been called.
            // After that call, a disabled state reads as "denied".
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasAskedPermission -> "not_determined"
            else -> "denied"
        }
    }

    var currentToken: String?
        get() = prefs.getString(KEY_FCM_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_FCM_TOKEN, value).apply()

    var currentUserId: String?
        /**
         * Identifiant utilisateur rattaché au token push.
         */
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) {
            // Removing the key rather than storing null makes the getter return null again, so
            // callRegisterApi and callHeartbeatApi leave user_id out.
            if (value != null) {
                prefs.edit().putString(KEY_USER_ID, value).apply()
            } else {
                prefs.edit().remove(KEY_USER_ID).apply()
            }
        }

    /**
     * Enregistre ou met à jour un token dans le backend.
     */
    fun registerToken(token: String, userId: String? = null) {
        currentToken = token
        if (userId != null) {
            currentUserId = userId
        }
        scope.launch {
            callRegisterApi(token, userId ?: currentUserId)
        }
    }

    /**
     * Heartbeat de liveness, throttlé à 1 toutes les 5 minutes max.
     * En dehors de la fenêtre, c'est un no-op (zéro appel réseau).
     */
    fun heartbeat() {
        val token = currentToken ?: return
        // A missing timestamp defaults to 0, so the first heartbeat after install always passes
        // the throttle.
        val lastHeartbeatAt = prefs.getLong(KEY_LAST_HEARTBEAT, 0L)
        val now = System.currentTimeMillis()
        // Example: last stamp 1,000,000 and now 1,250,000 give a gap of 250,000 ms, which is below
        // 300,000, so the call returns without any network call.
        if (now - lastHeartbeatAt < HEARTBEAT_MIN_INTERVAL_MS) return

        // The stamp is written before the request is sent, so a heartbeat whose request fails
        // still blocks the next one for the full interval.
        prefs.edit().putLong(KEY_LAST_HEARTBEAT, now).apply()
        scope.launch {
            callHeartbeatApi(token)
        }
    }

    /**
     * Détache le token du user (logout).
     */
    fun disassociate() {
        val token = currentToken ?: return
        // Only the user id is cleared locally; the token stays stored, so later heartbeats still
        // go out but without user_id.
        currentUserId = null
        scope.launch {
            callDisassociateApi(token)
        }
    }

    /**
     * À appeler au login : persiste le nouveau user_id et rattache le token.
     */
    fun onUserLogin(userId: String) {
        // The id is saved before the token check, so a login with no token yet is still kept for a
        // later registerToken call.
        currentUserId = userId
        val token = currentToken ?: return
        scope.launch {
            callRegisterApi(token, userId)
        }
    }

    /**
     * À appeler au logout : détache le token de l'user.
     */
    fun onUserLogout() {
        disassociate()
    }

    // --- Private API calls ---

    private fun callRegisterApi(token: String, userId: String?) {
        val url = "$baseUrl/api/v1/push/tokens/register"
        val json = JSONObject().apply {
            put("token", token)
            put("platform", "android")
            put("app_flavor", "prod")
            put("locale", Locale.getDefault().toLanguageTag())
            put("timezone", TimeZone.getDefault().id)
            put("app_version", "4.0.1")
            put("permission_status", resolvePermissionStatus())
            // With a null id the key is absent rather than set to null, so the backend sees an
            // anonymous token.
            if (userId != null) put("user_id", userId)
        }
        postJson(url, json)
    }

    private fun callHeartbeatApi(token: String) {
        val url = "$baseUrl/api/v1/push/tokens/heartbeat"
        val json = JSONObject().apply {
            put("token", token)
            put("platform", "android")
            put("app_flavor", "prod")
            put("locale", Locale.getDefault().toLanguageTag())
            put("timezone", TimeZone.getDefault().id)
            put("app_version", "4.0.1")
            put("permission_status", resolvePermissionStatus())
            // The user id is read inside the coroutine at send time, not when heartbeat() was
            // called.
            currentUserId?.let { put("user_id", it) }
        }
        postJson(url, json)
    }

    /**
     * Signale l'ouverture d'une notification push. Le delivery_id est envoyé
     * dans le body JSON. Fire-and-forget : jamais bloquant pour l'appelant.
     */
    fun recordOpen(deliveryId: String) {
        // Unlike the token calls, this one needs no stored token and always sends.
        val url = "$baseUrl/api/v1/push/deliveries/open"
        val json = JSONObject().apply {
            put("delivery_id", deliveryId)
        }
        scope.launch {
            postJson(url, json)
        }
    }

    private fun callDisassociateApi(token: String) {
        val url = "$baseUrl/api/v1/push/tokens/disassociate"
        val json = JSONObject().apply {
            put("token", token)
        }
        postJson(url, json)
    }

    /**
     * Push les préférences de notification au backend.
     */
    fun syncPreferences(preferences: Map<String, Boolean>) {
        // Without a stored token the preferences are dropped silently and nothing is queued.
        val token = currentToken ?: return
        val url = "$baseUrl/api/v1/push/tokens/preferences"
        // The JSON is built on the caller's thread from the map as it is now. Later changes to the
        // map do not alter what is sent.
        val prefsJson = JSONObject()
        for ((key, value) in preferences) {
            prefsJson.put(key, value)
        }
        val json = JSONObject().apply {
            put("token", token)
            put("preferences", prefsJson)
        }
        scope.launch {
            putJson(url, json)
        }
    }

    /**
     * Fetch les préférences de notification depuis le backend.
     * Le callback n'est appelé que si la réponse contient des préférences.
     */
    fun fetchPreferences(callback: (Map<String, Boolean>) -> Unit) {
        val token = currentToken ?: return
        // The token is URL-encoded because it goes into the query string, not into a JSON body.
        val encodedToken = URLEncoder.encode(token, "UTF-8")
        val url = "$baseUrl/api/v1/push/tokens/preferences?token=$encodedToken"
        scope.launch {
            // getJson returns null on a network error, a non-2xx code or a body that is not a JSON
            // object, and in all of those cases the callback is skipped.
            val result = getJson(url)
            if (result != null) {
                try {
                    val prefsObj = result.optJSONObject("preferences")
                    if (prefsObj != null) {
                        val map = mutableMapOf<String, Boolean>()
                        val keys = prefsObj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // A value that cannot be read as a boolean becomes true. An empty
                            // "preferences" object still calls back with an empty map.
                            map[key] = prefsObj.optBoolean(key, true)
                        }
                        // The callback runs on an IO dispatcher thread, so callers that touch UI
                        // must switch threads themselves.
                        callback(map)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse preferences response", e)
                }
            }
        }
    }

    private fun getJson(urlString: String): JSONObject? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
            }
            // Reading responseCode is what sends the request and waits for the reply.
            val code = connection.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "GET $urlString -> $code")
                // The finally block still disconnects on this early return.
                return null
            }
            // The body is read only for 2xx codes, because HttpURLConnection's inputStream throws
            // for error codes.
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d(TAG, "GET $urlString -> $code")
            JSONObject(body)
        } catch (e: Exception) {
            Log.e(TAG, "GET $urlString failed", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun putJson(urlString: String, body: JSONObject) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            // The body must be written before responseCode is read, since reading the code
            // completes the request.
            connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            val code = connection.responseCode
            if (code in 200..299) {
                Log.d(TAG, "PUT $urlString -> $code")
            } else {
                Log.w(TAG, "PUT $urlString -> $code")
            }
        } catch (e: Exception) {
            Log.e(TAG, "PUT $urlString failed", e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun postJson(urlString: String, body: JSONObject) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            // Same write-then-read order as putJson. The response body is never read, and only the
            // status code is logged.
            connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            val code = connection.responseCode
            if (code in 200..299) {
                Log.d(TAG, "POST $urlString -> $code")
            } else {
                Log.w(TAG, "POST $urlString -> $code")
            }
        } catch (e: Exception) {
            Log.e(TAG, "POST $urlString failed", e)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TAG = "PushTokenManager"
        private const val PREFS_NAME = "push_token_prefs"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_HAS_ASKED_PERMISSION = "has_asked_notification_permission"
        private const val KEY_LAST_HEARTBEAT = "last_heartbeat_at"
        /**
         * 5 × 60 × 1000 = 300,000 ms, the minimum gap between two heartbeats.
         */
        private const val HEARTBEAT_MIN_INTERVAL_MS = 5L * 60 * 1000
        /**
         * This applies separately to connecting and to reading, so one call can take up to about
         * 20 seconds.
         */
        private const val TIMEOUT_MS = 10_000
    }
}
