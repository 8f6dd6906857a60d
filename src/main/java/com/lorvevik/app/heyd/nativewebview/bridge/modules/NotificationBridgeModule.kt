package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.lorvevik.app.heyd.nativewebview.MainActivity
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import com.lorvevik.app.heyd.nativewebview.notification.CountryService
import com.lorvevik.app.heyd.nativewebview.notification.NotificationPreferencesManager
import com.lorvevik.app.heyd.nativewebview.notification.PushTokenManager

import kotlinx.coroutines.tasks.await

/**
 * Bridge module for push notification management.
 *
 * Handles:
 * - FCM token retrieval
 * - Notification permission status and requests
 * - Opt-in/opt-out state management
 * - System settings navigation
 * - Notification tag management (key-value pairs for segmentation)
 *
 * Architecture:
 * - OPT-IN vs SYSTEM PERMISSION separation:
 *   - System permission = Android notification permission (POST_NOTIFICATIONS)
 *   - Opt-in state = User's preference stored in app (default: true)
 * - Status API computes effective enabled = permission && optInState
 *
 * Supported Functions:
 * - getFcmToken
 * - getNotificationStatus
 * - enableNotification
 * - disableNotification
 * - openNotificationSettings
 * - getNotificationTags
 * - updateNotificationTag
 * - updateNotificationTags
 * - setNotificationEnabled
 * - getAllNotificationSettings
 *
 * Modularity:
 * - Notification tag logic isolated in NotificationPreferencesManager
 * - WebView ↔ Native communication only through this bridge
 *
 * NOTIFICATION TAGS FEATURE:
 * - Tags and settings are kept by NotificationPreferencesManager
 * - Geo-aware: reports whether the user is in Korea
 * - Settings are synced to the server through PushTokenManager after each change
 */
class NotificationBridgeModule(
    private val activity: Activity,
    countryService: CountryService,
    private val pushTokenManager: PushTokenManager? = null
) : BridgeModule {

    /**
     * These names key persisted data. Renaming either one drops a stored opt-out, and reads fall
     * back to the default true.
     */
    companion object {
        private const val TAG = "NotificationBridge"
        private const val PREFS_NAME = "notification_opt_state"
        private const val KEY_OPT_IN = "opt_in"
    }

    // Notification preferences manager for tags functionality
    private val prefsManager = NotificationPreferencesManager(activity, countryService)

    // App-managed opt-in state (read with default: true)
    private val optPrefs: SharedPreferences = activity.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Every name here needs a matching branch in handle, and every branch a name here. Otherwise
     * handle throws for an unknown name.
     */
    override val handlerNames: Set<String> = setOf(
        // FCM & Status
        "getFcmToken",
        "getNotificationStatus",
        // Core toggle actions
        "enableNotification",
        "disableNotification",
        "openNotificationSettings",
        // Tags management (key-value pairs for server-side segmentation)
        "getNotificationTags",
        "updateNotificationTag",
        "updateNotificationTags",
        // Per-tag and bulk updates
        "setNotificationEnabled",
        "getAllNotificationSettings"
    )

    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        // Unlisted names throw instead of returning a failure map, unlike the handlers' own
        // argument errors.
        return when (handlerName) {
            // FCM & Status
            "getFcmToken" -> handleGetFcmToken()
            "getNotificationStatus" -> handleGetNotificationStatus()
            // Core toggle actions
            "enableNotification" -> handleEnableNotification()
            "disableNotification" -> handleDisableNotification()
            "openNotificationSettings" -> handleOpenNotificationSettings()
            // Tags management
            "getNotificationTags" -> handleGetNotificationTags()
            "updateNotificationTag" -> handleUpdateNotificationTag(args)
            "updateNotificationTags" -> handleUpdateNotificationTags(args)
            // Per-tag and bulk updates
            "setNotificationEnabled" -> handleSetNotificationEnabled(args)
            "getAllNotificationSettings" -> handleGetAllNotificationSettings()
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    // ========== FCM & Status Handlers ==========

    /**
     * Retrieves the current FCM token from Firebase Cloud Messaging.
     * Returns empty string on failure (non-breaking for web layer).
     */
    private suspend fun handleGetFcmToken(): String {
        return try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            // The empty string is the failure signal, so callers must treat "" as "no token".
            Log.e(TAG, "Failed to get FCM token", e)
            // Return empty string on failure (non-breaking for web layer)
            ""
        }
    }

    /**
     * Returns current notification status combining system permission and opt-in state.
     * Effective enabled = permission && optInState
     */
    private fun handleGetNotificationStatus(): Map<String, Any> {
        val notificationManager = NotificationManagerCompat.from(activity)
        val permissionEnabled = notificationManager.areNotificationsEnabled()

        // Read app-managed opt-in state (persisted)
        val optedIn = optPrefs.getBoolean(KEY_OPT_IN, true)

        // Effective enabled = permission && optIn
        val effectiveEnabled = permissionEnabled && optedIn

        // Can we request permission? (API 33+)
        val canRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

        return mapOf(
            "enabled" to effectiveEnabled,
            "permission" to permissionEnabled,
            "optedIn" to optedIn,
            "canRequest" to canRequest
        )
    }

    // ========== Core Toggle Handlers ==========

    /**
     * Enables notifications using the correct flow:
     * - If system permission already granted: set opt-in=true and return success
     * - If system permission not granted and SDK < 33 or activity is not MainActivity:
     *   return action "require_settings"
     * - If SDK >= 33 and activity is MainActivity: request system popup
     *   - If granted: set opt-in=true and register the current token
     *   - If not granted: opt-in is left unchanged
     */
    private suspend fun handleEnableNotification(): Map<String, Any> {
        val notificationManager = NotificationManagerCompat.from(activity)
        val permissionEnabled = notificationManager.areNotificationsEnabled()

        // If system permission already granted, just set opt-in=true
        if (permissionEnabled) {
            // Permission is already granted, so no popup is shown and markPermissionAsked is not
            // called.
            optPrefs.edit().putBoolean(KEY_OPT_IN, true).apply()
            return mapOf(
                "success" to true,
                "action" to "opt_in",
                "enabled" to true
            )
        }

        // System permission not granted - handle based on SDK and activity type
        return when {
            // SDK < 33: Cannot request programmatically, require system settings
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                // On SDK < 33 the permission cannot be requested in-app, so the web layer is told
                // to send the user to settings. success stays true because this is a directed
                // action, not an error.
                mapOf(
                    "success" to true,
                    "action" to "require_settings",
                    "enabled" to false
                )
            }
            // SDK >= 33 but not MainActivity: cannot request from this context
            activity !is MainActivity -> {
                // Only MainActivity exposes requestNotificationPermission, so other activities
                // fall back to settings.
                mapOf(
                    "success" to true,
                    "action" to "require_settings",
                    "enabled" to false
                )
            }
            // SDK >= 33 and MainActivity: request system popup
            else -> {
                try {
                    // requestNotificationPermission runs before markPermissionAsked, so the ask is
                    // recorded whether the user grants or denies. If the request throws, it is not
                    // recorded and the catch below reports success=false.
                    val granted = activity.requestNotificationPermission()
                    // Mark that we've asked for permission
                    pushTokenManager?.markPermissionAsked()
                    // If permission granted by user, set opt-in=true
                    if (granted) {
                        // Only this granted-by-popup path registers the token. The already-granted
                        // path at the top only sets opt-in. Registration is skipped when
                        // pushTokenManager or the current token is null.
                        optPrefs.edit().putBoolean(KEY_OPT_IN, true).apply()
                        // Register token with backend
                        pushTokenManager?.let { ptm ->
                            ptm.currentToken?.let { token ->
                                ptm.registerToken(token)
                            }
                        }
                    }
                    // A denial still reports success=true. The popup outcome is carried by
                    // "enabled", and opt-in is left as it was.
                    mapOf(
                        "success" to true,
                        "action" to "system_popup",
                        "enabled" to granted
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to request notification permission", e)
                    mapOf(
                        "success" to false,
                        "action" to "system_popup",
                        "enabled" to false,
                        "error" to (e.message ?: "Unknown error")
                    )
                }
            }
        }
    }

    /**
     * Disables notifications by setting opt-in=false.
     */
    private fun handleDisableNotification(): Map<String, Any> {
        // This flips only the app opt-in. System permission is untouched and nothing is synced or
        // unregistered. getNotificationStatus then reports enabled=false through permission &&
        // optedIn.
        optPrefs.edit().putBoolean(KEY_OPT_IN, false).apply()

        return mapOf(
            "success" to true,
            "action" to "opt_out",
            "enabled" to false
        )
    }

    /**
     * Opens the app notification settings page in Android system settings.
     * Uses ACTION_APP_NOTIFICATION_SETTINGS with FLAG_ACTIVITY_NEW_TASK.
     */
    private fun handleOpenNotificationSettings(): Map<String, Any> {
        return try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If no activity handles the settings intent, the exception is caught and
            // success=false is returned.
            activity.startActivity(intent)

            mapOf("success" to true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open notification settings", e)
            mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            )
        }
    }

    // ========== Tags Management Handlers ==========

    /**
     * Returns all notification tags for audience segmentation.
     *
     * Also returns user settings for UI display and geo information.
     */
    private fun handleGetNotificationTags(): Map<String, Any?> {
        val tags = prefsManager.getTags()
        val settings = prefsManager.getSettings()
        return mapOf(
            "success" to true,
            "tags" to tags,
            "settings" to settings,
            "isKorea" to prefsManager.isKorea()
        )
    }

    /**
     * Updates a single notification tag.
     *
     * Input args[0]: map with:
     *   - key: Tag key
     *   - value: Tag value (stored as its string form)
     */
    private fun handleUpdateNotificationTag(args: List<Any?>): Map<String, Any> {
        // Only args[0] is read, and it must be a map; any other arguments are ignored.
        val arg = args.firstOrNull() as? Map<*, *>
            ?: return mapOf("success" to false, "error" to "Invalid arguments")

        // A non-String key, such as a number, is rejected as missing.
        val key = arg["key"] as? String
            ?: return mapOf("success" to false, "error" to "Missing key")

        // Any non-null value is stored as its string form
        val value = arg["value"]?.toString()
            ?: return mapOf("success" to false, "error" to "Missing value")

        // The tag is stored before syncing, so the sync sends the updated settings.
        prefsManager.addTag(key, value)
        syncPreferencesToServer()

        return mapOf(
            "success" to true,
            "key" to key,
            "value" to value
        )
    }

    /**
     * Updates multiple notification tags at once.
     *
     * Input args[0]: map of key-value pairs to update
     */
    private fun handleUpdateNotificationTags(args: List<Any?>): Map<String, Any> {
        val arg = args.firstOrNull() as? Map<*, *>
            ?: return mapOf("success" to false, "error" to "Invalid arguments")

        // Convert values to strings, null values become "0"
        @Suppress("UNCHECKED_CAST")
        val updates = (arg as Map<String, Any?>).mapValues { (_, v) ->
            v?.toString() ?: "0"
        }

        prefsManager.addTags(updates)
        syncPreferencesToServer()

        return mapOf(
            "success" to true,
            "updatedTags" to updates
        )
    }

    // ========== Per-Tag and Bulk Updates ==========

    /**
     * Sets enabled state for a specific notification setting.
     *
     * Input args[0]: map with `key` and `enabled` fields
     * Example: {"key": "marketing", "enabled": false}
     */
    private fun handleSetNotificationEnabled(args: List<Any?>): Map<String, Any> {
        val arg = args.firstOrNull() as? Map<*, *>
            ?: return mapOf("success" to false, "error" to "Invalid arguments")

        val key = arg["key"] as? String
            ?: return mapOf("success" to false, "error" to "Missing key")

        // This must be a real Boolean. A string like "false" fails with "Missing enabled".
        val enabled = arg["enabled"] as? Boolean
            ?: return mapOf("success" to false, "error" to "Missing enabled")

        prefsManager.setEnabled(key, enabled)
        syncPreferencesToServer()

        return mapOf(
            "success" to true,
            "key" to key,
            "enabled" to enabled
        )
    }

    /**
     * Syncs current preferences to server.
     */
    private fun syncPreferencesToServer() {
        // With no pushTokenManager, changes stay local and nothing is sent. Only the getSettings()
        // map is sent; tags are not passed here.
        pushTokenManager?.syncPreferences(prefsManager.getSettings())
    }

    /**
     * Returns all notification settings/preferences.
     */
    private fun handleGetAllNotificationSettings(): Map<String, Any?> {
        return mapOf(
            "success" to true,
            "settings" to prefsManager.getSettings()
        )
    }
}
