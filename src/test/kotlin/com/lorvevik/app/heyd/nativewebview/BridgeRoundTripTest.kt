/*
 * Checks the bridge protocol itself rather than a feature: how errors come back on the callback,
 * which callback ids get no answer at all, and that nested values keep their shape through the
 * JSON round trip.
 */
package com.lorvevik.app.heyd.nativewebview

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The bridge round trip and its error answers. */
class BridgeRoundTripTest : AppTest() {
    @Test
    fun errorsComeBackOnTheCallback() {
        assertEquals("Unknown handler: noSuchHandler", call("noSuchHandler").error)

        post("""{"callbackId":"cb_900","args":[]}""")
        assertEquals("Invalid handlerName", reply("cb_900").error)

        // The message is not valid JSON, yet the error still arrives on cb_901.
        post("""{"callbackId":"cb_901","handlerName":"isNativeApp","args":[1,}""")
        assertEquals("Invalid bridge message", reply("cb_901").error)
    }

    @Test
    fun callbackIdsThatCouldBreakOutOfTheScriptGetNoReply() {
        val before = RecordingWebView.evaluated.size
        // An id containing quote and parenthesis characters, and a missing id, must produce no
        // resolve script at all.
        post("""{"callbackId":"cb_1');alert(1);//","handlerName":"isNativeApp","args":[]}""")
        post("""{"handlerName":"isNativeApp","args":[]}""")
        // waitFor { true } idles the looper once; the sleep and second idle leave time for any
        // late reply before the check.
        waitFor { true }
        Thread.sleep(50)
        idle()
        assertTrue(RecordingWebView.evaluated.drop(before).none { it.contains("__resolveNativeBridgeCallback") })
    }

    @Test
    fun nestedArgumentsAndResultsKeepTheirShape() {
        // updateNotificationTags turns a JS null into "0"; the nested map comes back as an object.
        val reply = call("updateNotificationTags", mapOf("a" to 1, "b" to null, "c" to listOf(1, null)))
        val tags = reply.map.getJSONObject("updatedTags")
        assertEquals("1", tags.getString("a"))
        assertEquals("0", tags.getString("b"))
        assertEquals("[1, null]", tags.getString("c"))

        // A null inside a result map keeps its key.
        val info = call("getCustomerInfo").map
        assertTrue(info.has("managementURL"))
        assertEquals(JSONObject.NULL, info.get("managementURL"))
    }
}
