/*
 * Drives the bridge's notification handlers through the AppTest harness and checks each answer
 * against what the app leaves behind: push_token_prefs values, notifications and permission
 * requests seen through Robolectric shadows, started activities and BackendServer records. Some
 * handlers can only answer after another step, such as a permission dialog. These are sent with
 * post and an explicit callbackId, and their answers are collected later with reply. Asynchronous
 * effects are awaited with waitFor, which retries its lookup until it yields a value.
 */
package com.lorvevik.app.heyd.nativewebview

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import backend.BackendServer
import com.google.firebase.messaging.RemoteMessage
import com.lorvevik.app.heyd.nativewebview.notification.HeyDFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push token and status, opt-in and out, tags and settings, push messages. */
class NotificationsTest : AppTest() {
    /**
     * A get() accessor, so the service is looked up from whatever activity the harness holds at
     * each use rather than once at construction.
     */
    private val notificationManager get() = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Read directly so the tests can check the keys app code writes, fcm_token and
     * has_asked_notification_permission, without going through a handler.
     */
    private val pushPrefs get() = activity.getSharedPreferences("push_token_prefs", Context.MODE_PRIVATE)

    @Test
    fun tokenAndStatus() {
        val token = call("getFcmToken").result as String
        assertTrue(token.startsWith("fcm-"))
        // MainActivity registered the same token at start, with the backend too.
        assertEquals(token, pushPrefs.getString("fcm_token", null))
        // The lookup stays null until BackendServer has stored the token, so this waits for the
        // registration rather than checking it once.
        waitFor { BackendServer.pushTokens[token] }
        val status = call("getNotificationStatus").map
        assertTrue(status.getBoolean("enabled"))
        assertTrue(status.getBoolean("canRequest"))
    }

    @Test
    fun optOutOptInAndThePermissionRequest() {
        assertEquals("opt_out", call("disableNotification").map.getString("action"))
        assertFalse(call("getNotificationStatus").map.getBoolean("enabled"))
        assertEquals("opt_in", call("enableNotification").map.getString("action"))
        assertTrue(call("getNotificationStatus").map.getBoolean("optedIn"))

        // Without the system permission, SDK 33+ asks for it.
        call("disableNotification")
        // With notifications off on the shadow, enableNotification needs the system permission and
        // its answer waits on that request. That is why it is posted raw as cb_700 and read with
        // reply only after onRequestPermissionsResult reports the grant.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        post("""{"callbackId":"cb_700","handlerName":"enableNotification","args":[]}""")
        val request = waitFor { shadowOf(activity).lastRequestedPermission }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val answer = reply("cb_700").map
        assertEquals("system_popup", answer.getString("action"))
        assertTrue(answer.getBoolean("enabled"))
        assertTrue(pushPrefs.getBoolean("has_asked_notification_permission", false))

        assertTrue(call("openNotificationSettings").map.getBoolean("success"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun tagsAndSettingsAreStoredAndAnswered() {
        // Validation order: a string key with no value fails on the value, a non-string key fails
        // on the key, and a non-object argument to updateNotificationTags is rejected as a whole.
        assertEquals("Missing value", call("updateNotificationTag", mapOf("key" to "tier")).map.getString("error"))
        assertEquals("Missing key", call("updateNotificationTag", mapOf("key" to 1, "value" to "x")).map.getString("error"))
        assertEquals("Invalid arguments", call("updateNotificationTags", "x").map.getString("error"))
        assertEquals("7", call("updateNotificationTag", mapOf("key" to "tier", "value" to 7)).map.getString("value"))
        // Values are stored as strings: 7 reads back as "7", and a null value reads back as "0".
        call("updateNotificationTags", mapOf("lang" to "ko", "age" to null))
        val tags = call("getNotificationTags").map
        assertEquals("7", tags.getJSONObject("tags").getString("tier"))
        assertEquals("0", tags.getJSONObject("tags").getString("age"))
        assertFalse(tags.getBoolean("isKorea"))

        assertEquals("Missing enabled", call("setNotificationEnabled", mapOf("key" to "marketing", "enabled" to "false")).map.getString("error"))
        assertTrue(call("setNotificationEnabled", mapOf("key" to "marketing", "enabled" to false)).map.getBoolean("success"))
        assertFalse(call("getAllNotificationSettings").map.getJSONObject("settings").getBoolean("marketing"))
    }

    @Test
    fun pushServiceRegistersTokensAndATappedNotificationOpensItsLink() {
        val service = Robolectric.buildService(HeyDFirebaseMessagingService::class.java).create().get()
        service.onNewToken("refreshed-token")
        assertEquals("refreshed-token", pushPrefs.getString("fcm_token", null))

        // A message with only a data body and no notification title posts nothing.
        service.onMessageReceived(RemoteMessage("sender", mapOf("body" to "no title")))
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
        service.onMessageReceived(RemoteMessage("sender", mapOf("deep_link" to "/shop?tab=coin", "delivery_id" to "d-1"),
            RemoteMessage.Notification("Hello", "World")))
        val shown = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Hello", shadowOf(shown).contentTitle)
        val tap: Intent = shadowOf(shown.contentIntent).savedIntent
        assertEquals("d-1", tap.getStringExtra("delivery_id"))

        // Delivering the tap intent to the running activity makes it load deep_link against the
        // web base, so "/shop?tab=coin" becomes the full URL checked below; idle lets the main
        // looper run that load first.
        controller.newIntent(tap)
        idle()
        assertEquals("https://app.example/shop?tab=coin", shadowOf(webView).lastLoadedUrl)
        // The open is reported to the backend.
        waitFor { "d-1".takeIf { it in BackendServer.openedDeliveries } }
    }
}
