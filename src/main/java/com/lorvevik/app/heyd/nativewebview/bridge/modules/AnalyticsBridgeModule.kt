/*
 * Receives named calls from a web bridge and forwards them to Firebase Analytics and to an
 * optional Amplitude client after filtering, renaming and bounding names and values. handle picks
 * a path by handler name: the GA4 paths lowercase and map event names, skip ignored and blocked
 * names, drop repeated screen views, and pack parameters into a Bundle. The Amplitude paths accept
 * a single object payload with a fixed key set, bound its properties, then track or identify.
 * Identify also copies the user ID and properties into Firebase. Instance fields hold the last
 * screen_view name and time, plus success and drop counters that trigger periodic summary log
 * lines.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.os.Bundle
import android.util.Log
import com.amplitude.android.Amplitude
import com.amplitude.android.events.Identify
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Analytics bridge — Firebase Analytics (GA4) + Amplitude.
 *
 *  - Revenue events are left to RevenueCat
 *  - GA4 blocks commerce event names
 *  - Amplitude keeps general reporting events but blocks revenue event names
 */
class AnalyticsBridgeModule(
    private val firebaseAnalytics: FirebaseAnalytics,
    private val amplitude: Amplitude?,
) : BridgeModule {

    companion object {
        private const val TAG = "AnalyticsBridge"
        /**
         * Caps GA4 bundle entries, entries inside each items bundle, and the user properties
         * copied into Firebase during Amplitude identify.
         */
        private const val MAX_PARAM_COUNT = 25
        private const val MAX_USER_PROPERTY_NAME_LENGTH = 24
        /**
         * Applied only after the blank and sensitivity checks, so those checks see the full value.
         */
        private const val MAX_USER_PROPERTY_VALUE_LENGTH = 36
        private const val MAX_AMPLITUDE_EVENT_NAME_LENGTH = 120
        private const val MAX_AMPLITUDE_PROPERTY_COUNT = 50
        private const val MAX_AMPLITUDE_PROPERTY_KEY_LENGTH = 64
        /**
         * Shared cap for GA4 parameter strings, Amplitude string values and JSON text made from
         * collections.
         */
        private const val MAX_STRING_LENGTH = 100
        /**
         * Used for both event names and parameter names.
         */
        private const val MAX_EVENT_NAME_LENGTH = 40
        /**
         * Applied to the GA4 user ID, the Amplitude identify user ID and the user ID synced into
         * Firebase.
         */
        private const val MAX_USER_ID_LENGTH = 256
        /**
         * A summary is logged whenever the combined total of the four Amplitude counters is a
         * multiple of 50.
         */
        private const val AMPLITUDE_STATS_LOG_INTERVAL = 50
        /**
         * Matched with startsWith against the lowercased Amplitude event name, alongside
         * BLOCKED_AMPLITUDE_REVENUE_EVENTS.
         */
        private const val REVENUECAT_EVENT_PREFIX = ""

        /**
         * Top-level payload keys accepted for sendAmplitudeEvent; any other key drops the whole
         * call.
         */
        private val AMPLITUDE_EVENT_ALLOWED_KEYS = setOf("event_name", "properties")
        /**
         * Top-level payload keys accepted for identifyAmplitudeUser.
         */
        private val AMPLITUDE_IDENTIFY_ALLOWED_KEYS = setOf("user_id", "properties")

        /**
         * Matched with startsWith against the already truncated user property name; a match makes
         * the name empty, so the property is rejected.
         */
        private val RESERVED_USER_PROPERTY_PREFIXES = listOf(
            "firebase_",
            "google_",
            ""
        )

        /**
         * Matched as substrings anywhere in the sanitized property name, so "username" and
         * "display_name" are rejected because they contain "name".
         */
        private val SENSITIVE_USER_PROPERTY_TOKENS = listOf(
            "email",
            "phone",
            "mobile",
            "name",
            "address",
            "birth",
            "birthday",
            "",
            "",
            "social",
            "passport",
            "resident",
            "card",
            "bank",
            "account",
            "token",
            "password",
            "passwd",
            "secret",
            "auth"
        )

        /**
         * Must match the whole value, ignoring case, for a user property value to be treated as
         * sensitive.
         */
        private val EMAIL_PATTERN = Regex(
            "",
            setOf(RegexOption.IGNORE_CASE)
        )

        // Web event names and the GA4 event names they are sent as
        private val EVENT_NAME_MAP = mapOf(
            "page_view" to "screen_view",
            "view_page" to "screen_view",
            "screen_view" to "screen_view"
        )

        /**
         * Looked up by lowercased key, so "PAGE_TITLE" becomes "screen_name"; unmapped keys pass
         * through unchanged and are lowercased later by sanitizeParamName.
         */
        private val PARAM_NAME_MAP = mapOf(
            "page_title" to "screen_name",
            "page_location" to "page_location",
            "page_path" to "page_path"
        )

        // Auto-managed events that are ignored when sent through the bridge
        private val IGNORED_EVENTS = setOf(
            "first_open", "session_start", "app_update",
            "app_remove", "os_update", "app_clear_data"
        )

        // ── RevenueCat policy ──
        // Commerce event names blocked for GA4
        private val BLOCKED_COMMERCE_EVENTS = setOf(
            "begin_checkout", "cancel_subscription", "cancle_purchase",
            "complete_purchase", "ecommerce_purchase", "in_app_purchase",
            "purchase", "refund", "subscribe"
        )

        // Revenue event names blocked for Amplitude
        private val BLOCKED_AMPLITUDE_REVENUE_EVENTS = setOf(
            "purchase", "in_app_purchase", "ecommerce_purchase",
            "refund", "complete_purchase",
            "subscribe", "subscription_purchased", "subscription_renewed"
        )
    }

    // ── Deduplication ──
    private var lastScreenViewName: String? = null
    /**
     * Wall-clock milliseconds of the last screen_view actually sent.
     */
    private var lastScreenViewTime: Long = 0

    /**
     * These counters only grow for the life of the instance; resetAmplitudeUser does not touch
     * them.
     */
    private var amplitudeEventSuccessCount = 0
    private var amplitudeEventDropCount = 0
    private var amplitudeIdentifySuccessCount = 0
    private var amplitudeIdentifyDropCount = 0
    /**
     * Keyed "handler:reason", e.g. "sendAmplitudeEvent:missing_event_name".
     */
    private val amplitudeDropReasonCounts = mutableMapOf<String, Int>()

    /**
     * Must stay in step with the when branches in handle, since any name not matched there throws.
     */
    override val handlerNames = setOf(
        "analyticsEvent", "setUserProperty", "setUserId",
        "sendAmplitudeEvent", "identifyAmplitudeUser", "getAmplitudeSessionId",
        "getAmplitudeDeviceId", "resetAmplitudeUser"
    )

    /**
     * Most handlers return a Boolean. The two getters return null when amplitude is absent, and
     * resetAmplitudeUser reports true even when there is no client to reset.
     */
    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        return when (handlerName) {
            "analyticsEvent" -> handleAnalyticsEvent(args)
            "setUserProperty" -> handleSetUserProperty(args)
            "setUserId" -> handleSetUserId(args)
            "sendAmplitudeEvent" -> handleSendAmplitudeEvent(args)
            "identifyAmplitudeUser" -> handleIdentifyAmplitudeUser(args)
            "getAmplitudeSessionId" -> amplitude?.sessionId
            "getAmplitudeDeviceId" -> amplitude?.getDeviceId()
            "resetAmplitudeUser" -> { amplitude?.reset(); true }
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    // ── GA4 Events ──

    private fun handleAnalyticsEvent(args: List<Any?>): Boolean {
        // Needs both an event name and a params argument; a params argument that is not a map just
        // yields empty params.
        if (args.size < 2) return false
        val rawEventName = (args[0] as? String)?.trim().orEmpty()
        if (rawEventName.isEmpty()) return false

        // Lowercased before any lookup, so "First_Open" is ignored too; ignored events report
        // true, so the caller sees them as handled.
        val normalizedRawEventName = rawEventName.lowercase(Locale.US)
        if (normalizedRawEventName in IGNORED_EVENTS) {
            Log.d(TAG, "GA4 ignored event: $normalizedRawEventName")
            return true
        }

        val params = asStringAnyMap(args[1]).orEmpty()
        // Mapping happens before sanitizing: "page_view" becomes "screen_view", and the
        // blocked-name and dedup checks use the sanitized result.
        val mappedEventName = EVENT_NAME_MAP[normalizedRawEventName] ?: normalizedRawEventName
        val sanitizedName = sanitizeEventName(mappedEventName)
        // A name that sanitizes to nothing is reported as failure, not silently skipped.
        if (sanitizedName.isEmpty()) return false

        // Commerce event names never reach GA4.
        if (sanitizedName in BLOCKED_COMMERCE_EVENTS) {
            // Returns true so the web side treats a blocked event as handled.
            Log.d(TAG, "GA4 blocked commerce event: $sanitizedName")
            return true
        }

        // Drop a repeated screen_view for the same screen within 500 ms
        if (sanitizedName == "screen_view") {
            // Read from the raw params before key mapping, preferring page_title, then page_name,
            // then screen_name; it can be null, and two null-named views also match each other.
            val screenName = params["page_title"]?.toString()
                ?: params["page_name"]?.toString()
                ?: params["screen_name"]?.toString()
            val currentTime = System.currentTimeMillis()

            // Example: same screen at t=1000 is sent, at t=1300 it is dropped, and at t=1600 it is
            // sent, because the dropped view did not move lastScreenViewTime (1600-1000=600).
            if (screenName == lastScreenViewName && (currentTime - lastScreenViewTime) < 500) {
                Log.d(TAG, "GA4 deduplicated screen_view: $screenName")
                return true
            }

            // Updated only for views that are actually logged.
            lastScreenViewName = screenName
            lastScreenViewTime = currentTime
        }

        // Uses the raw params, so keys such as page_title are renamed inside mapToBundle.
        val bundle = mapToBundle(params)
        firebaseAnalytics.logEvent(sanitizedName, bundle)
        Log.d(TAG, "GA4 event: $sanitizedName")
        return true
    }

    // ── GA4 User Property ──

    private fun handleSetUserProperty(args: List<Any?>): Boolean {
        if (args.size < 2) return false
        val rawPropertyName = (args[0] as? String)?.trim().orEmpty()
        if (rawPropertyName.isEmpty()) return false
        val propertyName = sanitizeUserPropertyName(rawPropertyName)
        if (propertyName.isEmpty()) return false
        // Only a string or null is accepted; null reaches setUserProperty as null and clears the
        // property.
        val rawValue = args[1]
        if (rawValue != null && rawValue !is String) return false
        val value = sanitizeFirebaseUserPropertyValue(rawValue)
        // A non-blank string rejected as sensitive returns false, while a blank string sanitizes
        // to null and clears the property: "  " trims to blank, gives null, skips this check and
        // is sent as null.
        if (rawValue is String && rawValue.trim().isNotEmpty() && value == null) return false
        firebaseAnalytics.setUserProperty(propertyName, value)
        Log.d(TAG, "GA4 user property: $propertyName = $value")
        return true
    }

    // ── GA4 User ID ──

    private fun handleSetUserId(args: List<Any?>): Boolean {
        // A null first argument is allowed and clears the user ID.
        if (args.isEmpty()) return false
        val rawUserId = args[0]
        if (rawUserId != null && rawUserId !is String) return false
        // Trimmed, cut to 256 characters, and turned into null when blank, which clears the ID.
        val userId = (rawUserId as? String)?.trim()?.take(MAX_USER_ID_LENGTH)?.takeIf { it.isNotBlank() }
        firebaseAnalytics.setUserId(userId)
        Log.d(TAG, "GA4 user ID updated: $userId")
        return true
    }

    // ── Amplitude Events ──

    private fun handleSendAmplitudeEvent(args: List<Any?>): Boolean {
        // Every rejection goes through dropAmplitude, which counts it by reason and returns false.
        val amp = amplitude ?: return dropAmplitude("sendAmplitudeEvent", "sdk_not_initialized")
        if (args.size != 1) return dropAmplitude("sendAmplitudeEvent", "invalid_args_count")
        return try {
            val payload = asStringAnyMap(args[0])
                ?: return dropAmplitude("sendAmplitudeEvent", "payload_not_object")
            // Example: keys event_name, props and x leave two unknown keys, so the reason recorded
            // is "unknown_keys_2_3".
            val unknownKeys = payload.keys.filterNot { it in AMPLITUDE_EVENT_ALLOWED_KEYS }
            if (unknownKeys.isNotEmpty()) {
                return dropAmplitude("sendAmplitudeEvent", unknownKeysReason(unknownKeys.size))
            }

            // A non-string event_name counts as missing.
            val rawEventName = payload["event_name"] as? String
                ?: return dropAmplitude("sendAmplitudeEvent", "missing_event_name")
            // Trimmed and cut to 120 characters before the empty and blocked-name checks.
            val eventName = rawEventName.trim().take(MAX_AMPLITUDE_EVENT_NAME_LENGTH)
            if (eventName.isEmpty()) return dropAmplitude("sendAmplitudeEvent", "empty_event_name")

            // ── Amplitude revenue event suppression ──
            val normalizedEventName = eventName.lowercase(Locale.US)
            // Blocked names return true without touching the success or drop counters.
            if (normalizedEventName in BLOCKED_AMPLITUDE_REVENUE_EVENTS || normalizedEventName.startsWith(REVENUECAT_EVENT_PREFIX)) {
                Log.d(TAG, "Amplitude blocked RevenueCat-owned revenue event: $eventName")
                return true
            }

            val rawProperties = payload["properties"]
            // Absent or null properties are allowed; any other non-map value rejects the call.
            if (rawProperties != null && rawProperties !is Map<*, *>) {
                return dropAmplitude("sendAmplitudeEvent", "properties_not_object")
            }
            val rawPropertiesMap = asStringAnyMap(rawProperties).orEmpty()
            // event_source is inserted first, so a caller property with the same key overwrites it
            // in the loop.
            val properties = mutableMapOf<String, Any>(
                "event_source" to ""
            )
            // Counts only entries actually stored; event_source is not counted, so up to 51 keys
            // can be sent, and keys that trim to the same text overwrite each other while both
            // still count.
            var copiedCount = 0
            for ((key, value) in rawPropertiesMap) {
                if (copiedCount >= MAX_AMPLITUDE_PROPERTY_COUNT) break
                val sanitizedKey = sanitizeAmplitudePropertyKey(key)
                if (sanitizedKey.isEmpty()) continue
                // Null values, and collections that sanitize to nothing, are skipped without using
                // up the cap.
                val sanitizedValue = sanitizeAmplitudeValue(value) ?: continue
                properties[sanitizedKey] = sanitizedValue
                copiedCount += 1
            }

            amp.track(eventName, properties)
            // Success is counted before the summary check so the summary includes this call.
            amplitudeEventSuccessCount += 1
            maybeLogAmplitudeSummary()
            Log.d(TAG, "Amplitude event: $eventName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Amplitude event error", e)
            dropAmplitude("sendAmplitudeEvent", "exception")
        }
    }

    // ── Amplitude Identify ──

    private fun handleIdentifyAmplitudeUser(args: List<Any?>): Boolean {
        // Runs the same payload checks as sendAmplitudeEvent, with user_id in place of event_name.
        val amp = amplitude ?: return dropAmplitude("identifyAmplitudeUser", "sdk_not_initialized")
        if (args.size != 1) return dropAmplitude("identifyAmplitudeUser", "invalid_args_count")
        return try {
            val payload = asStringAnyMap(args[0])
                ?: return dropAmplitude("identifyAmplitudeUser", "payload_not_object")
            val unknownKeys = payload.keys.filterNot { it in AMPLITUDE_IDENTIFY_ALLOWED_KEYS }
            if (unknownKeys.isNotEmpty()) {
                return dropAmplitude("identifyAmplitudeUser", unknownKeysReason(unknownKeys.size))
            }

            val rawUserId = payload["user_id"] as? String
                ?: return dropAmplitude("identifyAmplitudeUser", "missing_user_id")
            // Trimmed and cut to 256 characters; a user ID that is blank after trimming is
            // rejected.
            val userId = rawUserId.trim().take(MAX_USER_ID_LENGTH)
            if (userId.isEmpty()) return dropAmplitude("identifyAmplitudeUser", "empty_user_id")

            val rawProperties = payload["properties"]
            if (rawProperties != null && rawProperties !is Map<*, *>) {
                return dropAmplitude("identifyAmplitudeUser", "properties_not_object")
            }
            val identifyProperties = asStringAnyMap(rawProperties).orEmpty()

            // Set identity first, then apply identify properties.
            amp.setUserId(userId)
            // setUserId has already run, while an Identify is sent only when properties exist, so
            // an empty properties map changes identity alone.
            if (identifyProperties.isNotEmpty()) {
                val identify = Identify()
                var copiedCount = 0
                for ((key, value) in identifyProperties) {
                    if (copiedCount >= MAX_AMPLITUDE_PROPERTY_COUNT) break
                    val sanitizedKey = sanitizeAmplitudePropertyKey(key)
                    if (sanitizedKey.isEmpty()) continue
                    val sanitizedValue = sanitizeAmplitudeValue(value) ?: continue
                    // Picks the typed set overload; nested maps and lists from
                    // sanitizeAmplitudeValue fall to the else branch and are stored as their
                    // toString text cut to 100 characters.
                    when (sanitizedValue) {
                        is String -> identify.set(sanitizedKey, sanitizedValue)
                        is Int -> identify.set(sanitizedKey, sanitizedValue)
                        is Long -> identify.set(sanitizedKey, sanitizedValue)
                        is Float -> identify.set(sanitizedKey, sanitizedValue)
                        is Double -> identify.set(sanitizedKey, sanitizedValue)
                        is Boolean -> identify.set(sanitizedKey, sanitizedValue)
                        is Number -> identify.set(sanitizedKey, sanitizedValue.toDouble())
                        else -> identify.set(sanitizedKey, sanitizedValue.toString().take(MAX_STRING_LENGTH))
                    }
                    // Only stored keys count toward the cap of 50.
                    copiedCount += 1
                }
                amp.identify(identify)
            }

            // Keep Firebase Analytics in the same user context as Amplitude.
            syncFirebaseUserContext(userId, identifyProperties)
            amplitudeIdentifySuccessCount += 1
            maybeLogAmplitudeSummary()
            Log.d(TAG, "Amplitude identify: $userId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Amplitude identify error", e)
            dropAmplitude("identifyAmplitudeUser", "exception")
        }
    }

    // ── Helpers ──

    private fun mapToBundle(params: Map<String, Any?>): Bundle {
        // Entries are taken in the map's order, so with more than 25 valid keys only the first 25
        // accepted ones are kept.
        val bundle = Bundle()
        var copiedCount = 0
        for ((key, value) in params) {
            if (copiedCount >= MAX_PARAM_COUNT) break

            val mappedKey = PARAM_NAME_MAP[key.lowercase(Locale.US)] ?: key
            val paramName = sanitizeParamName(mappedKey)
            if (paramName.isEmpty()) continue

            // The items key becomes an array of bundles; when no item survives, the key is skipped
            // and does not count toward the cap.
            if (paramName == "items") {
                val itemBundles = sanitizeFirebaseItems(value) ?: continue
                bundle.putParcelableArray(paramName, itemBundles)
            } else {
                val sanitizedValue = sanitizeFirebaseParamValue(value) ?: continue
                bundle.putBundleValue(paramName, sanitizedValue)
            }
            copiedCount += 1
        }
        return bundle
    }

    /**
     * Returns null for a non-list. Each item map is copied like top-level params with its own cap
     * of 25, and collections nested inside an item become JSON strings.
     */
    private fun sanitizeFirebaseItems(value: Any?): Array<Bundle>? {
        val items = value as? List<*> ?: return null
        val itemBundles = items.mapNotNull { item ->
            (asStringAnyMap(item))?.let { map ->
                val bundle = Bundle()
                var copiedCount = 0
                for ((key, rawValue) in map) {
                    if (copiedCount >= MAX_PARAM_COUNT) break
                    val mappedKey = PARAM_NAME_MAP[key.lowercase(Locale.US)] ?: key
                    val paramName = sanitizeParamName(mappedKey)
                    if (paramName.isEmpty()) continue
                    val sanitizedValue = sanitizeFirebaseParamValue(rawValue) ?: continue
                    bundle.putBundleValue(paramName, sanitizedValue)
                    copiedCount += 1
                }
                // Items that end up with no entries are dropped from the array.
                bundle.takeIf { !it.keySet().isNullOrEmpty() }
            }
        }
        // Null tells mapToBundle to omit the items key entirely.
        if (itemBundles.isEmpty()) return null
        return itemBundles.toTypedArray()
    }

    /**
     * Booleans are stored as the strings "true" or "false", and Float and other Number types are
     * widened to double.
     */
    private fun Bundle.putBundleValue(paramName: String, sanitizedValue: Any) {
        when (sanitizedValue) {
            is String -> putString(paramName, sanitizedValue)
            is Int -> putInt(paramName, sanitizedValue)
            is Long -> putLong(paramName, sanitizedValue)
            is Double -> putDouble(paramName, sanitizedValue)
            is Float -> putDouble(paramName, sanitizedValue.toDouble())
            is Boolean -> putString(paramName, sanitizedValue.toString())
            is Number -> putDouble(paramName, sanitizedValue.toDouble())
            else -> putString(paramName, sanitizedValue.toString().take(MAX_STRING_LENGTH))
        }
    }

    /**
     * Keys become their toString text and null keys are dropped; keys such as 1 and "1" collide,
     * the later value wins, and LinkedHashMap keeps the first insertion position.
     */
    private fun asStringAnyMap(value: Any?): Map<String, Any?>? {
        val map = value as? Map<*, *> ?: return null
        val normalized = LinkedHashMap<String, Any?>()
        for ((rawKey, rawValue) in map) {
            val key = rawKey?.toString() ?: continue
            normalized[key] = rawValue
        }
        return normalized
    }

    /**
     * Lowercases, replaces pattern matches with underscores, trims the listed characters, adds a
     * prefix when the name starts with a digit, then cuts to 40 characters.
     */
    private fun sanitizeEventName(raw: String): String {
        val normalized = raw.trim().lowercase(Locale.US)
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
        if (normalized.isEmpty()) return ""
        val prefixed = if (normalized.first().isDigit()) ("" + normalized) else normalized
        return prefixed.take(MAX_EVENT_NAME_LENGTH)
    }

    /**
     * Same steps as sanitizeEventName but with a "param_" prefix, e.g. "1st" becomes "param_1st".
     */
    private fun sanitizeParamName(raw: String): String {
        val normalized = raw.trim().lowercase(Locale.US)
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
        if (normalized.isEmpty()) return ""
        val prefixed = if (normalized.first().isDigit()) ("param_" + normalized) else normalized
        return prefixed.take(MAX_EVENT_NAME_LENGTH)
    }

    /**
     * Digit-leading names get "prop_"; the reserved and sensitive checks run after the cut to 24
     * characters, so they only see the bounded name.
     */
    private fun sanitizeUserPropertyName(raw: String): String {
        val normalized = raw.trim().lowercase(Locale.US)
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
        if (normalized.isEmpty()) return ""

        val prefixed = if (normalized.first().isDigit()) {
            "prop_$normalized"
        } else {
            normalized
        }
        val bounded = prefixed.take(MAX_USER_PROPERTY_NAME_LENGTH)
        if (isReservedUserPropertyName(bounded)) return ""
        if (isSensitiveUserPropertyName(bounded)) return ""
        return bounded
    }

    /**
     * Maps and lists become JSON text cut to 100 characters, which can leave the JSON incomplete;
     * null returns null so the caller skips the key.
     */
    private fun sanitizeFirebaseParamValue(value: Any?): Any? = when (value) {
        null -> null
        is String -> value.take(MAX_STRING_LENGTH)
        is Int,
        is Long,
        is Double,
        is Float,
        is Boolean -> value
        is Number -> value.toDouble()
        is Map<*, *>,
        is List<*> -> toJsonString(value).take(MAX_STRING_LENGTH)
        else -> value.toString().take(MAX_STRING_LENGTH)
    }

    /**
     * Depth starts at 0 for a property value; maps and lists at depth 0 and 1 recurse, and at
     * depth 2 become JSON strings. For example, in {"b":{"c":{"d":1}}} the map {"d":1} is reached
     * at depth 2 and becomes "{\"d\":1}".
     */
    private fun sanitizeAmplitudeValue(value: Any?, depth: Int = 0): Any? = when (value) {
        null -> null
        is String -> value.take(MAX_STRING_LENGTH)
        is Int,
        is Long,
        is Double,
        is Float,
        is Boolean -> value
        is Number -> value.toDouble()
        is Map<*, *> -> {
            if (depth >= 2) {
                toJsonString(value).take(MAX_STRING_LENGTH)
            } else {
                val sanitizedMap = value.entries
                    .mapNotNull { (rawKey, rawNestedValue) ->
                        val key = sanitizeAmplitudePropertyKey(rawKey?.toString().orEmpty())
                        if (key.isEmpty()) return@mapNotNull null
                        val sanitizedValue = sanitizeAmplitudeValue(rawNestedValue, depth + 1) ?: return@mapNotNull null
                        key to sanitizedValue
                    }
                    .toMap()
                // An empty result returns null, so the enclosing property or entry is dropped.
                if (sanitizedMap.isEmpty()) null else sanitizedMap
            }
        }
        is List<*> -> {
            if (depth >= 2) {
                toJsonString(value).take(MAX_STRING_LENGTH)
            } else {
                val sanitizedList = value.mapNotNull { nested ->
                    sanitizeAmplitudeValue(nested, depth + 1)
                }
                // Null entries are removed, and a list left empty is dropped like an empty map.
                if (sanitizedList.isEmpty()) null else sanitizedList
            }
        }
        else -> value.toString().take(MAX_STRING_LENGTH)
    }

    /**
     * Unlike the GA4 name sanitizers, keys keep their case and characters.
     */
    private fun sanitizeAmplitudePropertyKey(raw: String): String {
        return raw.trim().take(MAX_AMPLITUDE_PROPERTY_KEY_LENGTH)
    }

    /**
     * Bucketing keeps the number of distinct reason keys in amplitudeDropReasonCounts fixed.
     */
    private fun unknownKeysReason(unknownKeysCount: Int): String = when {
        unknownKeysCount <= 1 -> "unknown_keys_1"
        unknownKeysCount <= 3 -> "unknown_keys_2_3"
        unknownKeysCount <= 10 -> "unknown_keys_4_10"
        else -> "unknown_keys_11_plus"
    }

    /**
     * Handler names other than the two Amplitude calls only update the per-reason map.
     */
    private fun dropAmplitude(handler: String, reason: String): Boolean {
        if (handler == "sendAmplitudeEvent") {
            amplitudeEventDropCount += 1
        } else if (handler == "identifyAmplitudeUser") {
            amplitudeIdentifyDropCount += 1
        }
        val key = "$handler:$reason"
        val reasonCount = (amplitudeDropReasonCounts[key] ?: 0) + 1
        amplitudeDropReasonCounts[key] = reasonCount
        // Logs occurrences 1, 2, 3, 20, 40 and so on for each handler and reason pair.
        if (reasonCount <= 3 || reasonCount % 20 == 0) {
            Log.w(TAG, "Dropped $handler reason=$reason count=$reasonCount")
        }
        maybeLogAmplitudeSummary()
        return false
    }

    private fun maybeLogAmplitudeSummary() {
        // Blocked revenue events touch none of these counters, so they never trigger a summary.
        val total = amplitudeEventSuccessCount + amplitudeEventDropCount + amplitudeIdentifySuccessCount + amplitudeIdentifyDropCount
        // Example: the 50th, 100th and 150th counted Amplitude outcome each log one summary,
        // sorted by reason key.
        if (total == 0 || total % AMPLITUDE_STATS_LOG_INTERVAL != 0) return
        Log.i(
            TAG,
            "Amplitude bridge stats: event_ok=$amplitudeEventSuccessCount, event_drop=$amplitudeEventDropCount, identify_ok=$amplitudeIdentifySuccessCount, identify_drop=$amplitudeIdentifyDropCount, drop_reasons=${amplitudeDropReasonCounts.toSortedMap()}"
        )
    }

    private fun syncFirebaseUserContext(userId: String, properties: Map<String, Any?>?) {
        // Repeats the caller's trim and cut to 256 characters, so a blank ID clears the Firebase
        // user ID.
        val sanitizedUserId = userId.trim().take(MAX_USER_ID_LENGTH).takeIf { it.isNotBlank() }
        firebaseAnalytics.setUserId(sanitizedUserId)

        if (!properties.isNullOrEmpty()) {
            var copiedCount = 0
            for ((rawKey, rawValue) in properties) {
                // Only properties actually set count toward the cap of 25.
                if (copiedCount >= MAX_PARAM_COUNT) break
                val key = sanitizeUserPropertyName(rawKey)
                if (key.isEmpty()) continue
                val value = sanitizeFirebaseUserPropertyValue(rawValue)
                // A null raw value clears the property; a non-null value rejected as blank or
                // sensitive is skipped and leaves the existing property unchanged.
                if (rawValue != null && value == null) continue
                firebaseAnalytics.setUserProperty(key, value)
                copiedCount += 1
            }
        }
    }

    private fun sanitizeFirebaseUserPropertyValue(value: Any?): String? {
        // Strings are trimmed, numbers and booleans use toString, and collections become JSON text
        // before the checks below.
        val stringValue = when (value) {
            null -> return null
            is String -> value.trim()
            is Boolean,
            is Number -> value.toString()
            is Map<*, *>,
            is List<*> -> toJsonString(value)
            else -> value.toString()
        }
        if (stringValue.isBlank()) return null
        if (looksSensitiveUserPropertyValue(stringValue)) return null
        return stringValue.take(MAX_USER_PROPERTY_VALUE_LENGTH)
    }

    private fun isReservedUserPropertyName(name: String): Boolean {
        // Also applied to properties synced from Amplitude identify.
        return RESERVED_USER_PROPERTY_PREFIXES.any { name.startsWith(it) }
    }

    private fun isSensitiveUserPropertyName(name: String): Boolean {
        // Plain substring test with no word boundaries.
        return SENSITIVE_USER_PROPERTY_TOKENS.any { token ->
            name.contains(token)
        }
    }

    private fun looksSensitiveUserPropertyValue(value: String): Boolean {
        // A full-string match against EMAIL_PATTERN marks the value sensitive.
        if (EMAIL_PATTERN.matches(value)) return true

        // The value is treated as sensitive when its length after the first removal is 9 to 15 and
        // the text left after the second removal is non-empty and made only of digits.
        val normalizedLength = value.replace(Regex(""), "").length
        if (normalizedLength in 9..15) {
            val normalizedDigits = value.replace(Regex(""), "")
            if (normalizedDigits.isNotEmpty() && normalizedDigits.all { it.isDigit() }) {
                return true
            }
        }

        return false
    }

    /**
     * Strings are JSON-quoted, numbers and booleans are written as-is, and collections are built
     * through org.json.
     */
    private fun toJsonString(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Number,
        is Boolean -> value.toString()
        is Map<*, *> -> toJsonObject(value).toString()
        is List<*> -> toJsonArray(value).toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * A null becomes JSONObject.NULL so it is kept as a null in the output, and unknown types
     * become their toString text.
     */
    private fun toJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String,
        is Number,
        is Boolean -> value
        is Map<*, *> -> toJsonObject(value)
        is List<*> -> toJsonArray(value)
        else -> value.toString()
    }

    /**
     * Keys use their toString text and null keys are skipped.
     */
    private fun toJsonObject(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((rawKey, rawValue) in map) {
            val key = rawKey?.toString() ?: continue
            json.put(key, toJsonValue(rawValue))
        }
        return json
    }

    /**
     * Element order is kept and each element is converted by toJsonValue.
     */
    private fun toJsonArray(list: List<*>): JSONArray {
        val jsonArray = JSONArray()
        for (value in list) {
            jsonArray.put(toJsonValue(value))
        }
        return jsonArray
    }
}
