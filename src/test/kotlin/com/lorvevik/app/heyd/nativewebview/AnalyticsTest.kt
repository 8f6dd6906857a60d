/*
 * Drives the analytics handlers through the bridge and checks what each call answers and what
 * reaches the Firebase Analytics log. sent() collects the messages Robolectric's ShadowLog holds
 * under the FirebaseAnalytics tag, so its counts add up over the whole test. The first test covers
 * event logging, the user id and user properties. The second covers the Amplitude event, identify,
 * device id, session id and reset handlers, whose ids appear only after background work, hence the
 * waitFor loops.
 */
package com.lorvevik.app.heyd.nativewebview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** GA4 and Amplitude. */
class AnalyticsTest : AppTest() {
    private fun sent(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun ga4EventsUserIdAndProperties() {
        assertEquals(true, call("analyticsEvent", "level_up", mapOf("level" to 3)).result)
        assertEquals(1, sent().count { it.startsWith("logEvent") })

        // Ignored and malformed events are not sent.
        assertEquals(true, call("analyticsEvent", "Session_Start", mapOf<String, Any>()).result)
        assertEquals(false, call("analyticsEvent", "only_name").result)
        assertEquals(false, call("analyticsEvent", "  ", mapOf<String, Any>()).result)
        // The count is still 1: Session_Start answered true yet logged nothing, and the name-only
        // and blank-name calls answered false.
        assertEquals(1, sent().count { it.startsWith("logEvent") })

        // The id is trimmed before logging, so "  u-1 " appears as "setUserId u-1"; a non-string
        // id, a property without a value, or a non-string value answers false.
        assertEquals(true, call("setUserId", "  u-1 ").result)
        assertTrue(sent().contains("setUserId u-1"))
        assertEquals(false, call("setUserId", 5).result)
        assertEquals(false, call("setUserProperty", "plan").result)
        assertEquals(false, call("setUserProperty", "plan", 5).result)
    }

    @Test
    fun amplitudeEventsIdentifyAndIds() {
        // Each argument list is rejected: none, a bare string, a map with an unknown extra key, a
        // map without event_name, and a non-string event_name.
        for (bad in listOf(listOf<Any?>(), listOf("x"), listOf(mapOf("event_name" to "e", "extra" to 1)), listOf(mapOf("properties" to mapOf<String, Any>())),
            listOf(mapOf("event_name" to 5)))) {
            assertEquals(bad.toString(), false, call("sendAmplitudeEvent", *bad.toTypedArray()).result)
        }
        assertEquals(true, call("sendAmplitudeEvent", mapOf("event_name" to "opened", "properties" to mapOf("a" to 1))).result)

        assertEquals(false, call("identifyAmplitudeUser", mapOf("user_id" to " ")).result)
        assertEquals(false, call("identifyAmplitudeUser", mapOf("user_id" to "u", "properties" to "x")).result)
        assertEquals(true, call("identifyAmplitudeUser", mapOf("user_id" to "amp-user", "properties" to mapOf("plan" to "pro"))).result)
        // Identifying an Amplitude user also sets the Firebase Analytics user id.
        assertTrue(sent().contains("setUserId amp-user"))

        val deviceId = waitFor { call("getAmplitudeDeviceId").result as? String }
        assertTrue(deviceId.isNotEmpty())
        val session = waitFor { (call("getAmplitudeSessionId").result as? Number)?.toLong()?.takeIf { it > 0 } }
        assertTrue(session > 0)
        assertEquals(true, call("resetAmplitudeUser").result)
        // Reset gives the device a new id.
        waitFor { (call("getAmplitudeDeviceId").result as? String)?.takeIf { it != deviceId } }
    }
}
