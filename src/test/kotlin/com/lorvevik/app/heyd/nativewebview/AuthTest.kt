/*
 * Covers the auth handlers through the bridge: social sign-in for each provider, provider errors,
 * redirects after sign-in, the token and user answers, linking the web user to RevenueCat and
 * push, logout, and OAuth completion. BackendServer's pushTokens map lets the tests see which user
 * the push token is tied to. The push preferences file is read directly to check that user_id is
 * stored on linking and removed on logout.
 */
package com.lorvevik.app.heyd.nativewebview

import android.content.Context
import android.content.Intent
import android.util.Base64
import backend.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign-in, sign-out, tokens, the web user link and OAuth completion. */
class AuthTest : AppTest() {
    private val pushPrefs get() = activity.getSharedPreferences("push_token_prefs", Context.MODE_PRIVATE)

    @Test
    fun googleAndAppleSignInAnswerTheUserAndToken() {
        val google = call("login", "google").map
        assertEquals(true, google.getBoolean("success"))
        assertEquals("Google", google.getString("provider"))
        // Two dots mean the token has three dot-separated parts, the shape of a JWT.
        assertTrue(google.getString("auth_token").count { it == '.' } == 2)

        val apple = call("login", "Apple").map
        assertEquals("Apple", apple.getString("provider"))
        // Each provider signs in as a different user, and getUserInfo reports the latest sign-in.
        assertNotEquals(google.getString("uid"), apple.getString("uid"))
        assertEquals("Apple", call("getUserInfo").map.getString("provider"))
    }

    @Test
    fun naverAndKakaoSignInThroughTheBackendExchange() {
        val uids = listOf("Naver", "kakao").map { provider ->
            val reply = call("login", provider).map
            assertTrue(reply.toString(), reply.getBoolean("success"))
            // Provider names are answered with a capital first letter, so "kakao" comes back as
            // "Kakao".
            assertEquals(provider.replaceFirstChar { it.uppercase() }, reply.getString("provider"))
            // The same account signs in as the same user again.
            assertEquals(reply.getString("uid"), call("login", provider).map.getString("uid"))
            val token = call("getAuthToken").map
            assertEquals(reply.getString("uid"), token.getString("uid"))
            // Kakao signs in over Naver without a sign-out: the token handed out is the new user's.
            val claims = Base64.decode(token.getString("auth_token").split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP)
            // The middle segment of the token is base64url-decoded, and its sub claim must equal
            // the uid.
            assertEquals(reply.getString("uid"), JSONObject(String(claims)).getString("sub"))
            // Each provider's uid becomes the map's result, so the last check compares Naver's
            // user with Kakao's.
            reply.getString("uid")
        }
        assertNotEquals(uids[0], uids[1])
    }

    @Test
    fun unknownOrMissingProviderFails() {
        assertEquals("Unknown provider: Line", call("login", "Line").map.getString("error"))
        assertEquals("No provider specified", call("login").map.getString("error"))
        // An explicit null argument is sent as JSON null and reported as the provider "null",
        // unlike an empty argument list.
        assertEquals("Unknown provider: null", call("login", null).map.getString("error"))
    }

    @Test
    fun redirectAfterSignInStaysOnTheBaseHost() {
        val page = shadowOf(webView)
        call("login", "Google", "/mypage")
        assertEquals("https://app.example/mypage", page.lastLoadedUrl)
        call("login", "Google", "shop?tab=1")
        assertEquals("https://app.example/shop?tab=1", page.lastLoadedUrl)
        call("login", "Google", "https://app.example/ok")
        assertEquals("https://app.example/ok", page.lastLoadedUrl)
        // Each rejected target differs by host, by port, or by a backslash before an @; the page
        // stays on the last accepted URL.
        for (rejected in listOf("https://evil.example/x", "https://app.example:8443/x", "https://app.example\\@evil.example/")) {
            call("login", "Google", rejected)
            assertEquals(rejected, "https://app.example/ok", page.lastLoadedUrl)
        }
        // A failed sign-in never redirects.
        call("login", "Line", "/elsewhere")
        assertEquals("https://app.example/ok", page.lastLoadedUrl)
    }

    @Test
    fun tokenAndUserAnswersFollowTheSession() {
        // Signed out, the token answers carry empty strings rather than errors.
        val signedOut = call("getAuthToken").map
        assertEquals("", signedOut.getString("uid"))
        assertEquals(false, call("isLoggedIn").result)
        assertEquals(false, call("getUserInfo").map.getBoolean("isLoggedIn"))
        assertEquals("", call("refreshAuthToken").map.getString("auth_token"))

        val uid = call("login", "Google").map.getString("uid")
        val token = call("getAuthToken").map
        assertEquals(uid, token.getString("uid"))
        assertEquals("Google", token.getString("provider"))
        assertTrue(token.getString("auth_token").isNotEmpty())
        assertTrue(call("refreshAuthToken").map.getString("auth_token").isNotEmpty())
        assertEquals(true, call("isLoggedIn").result)
        val user = call("getUserInfo").map
        assertEquals(uid, user.getString("uid"))
        assertTrue(user.getString("email").endsWith("@local.example"))
    }

    @Test
    fun onUserLoginLinksRevenueCatAndPushThenLogoutUnlinks() {
        // A map without userId and an argument that is neither a string nor a map are refused with
        // different messages.
        assertEquals("Missing userId", call("onUserLogin", mapOf("id" to "x")).map.getString("error"))
        assertEquals("Invalid arguments", call("onUserLogin", 5).map.getString("error"))

        // The push token is written by startup work, so the test waits for it in the preferences
        // and then for its registration on the backend before linking.
        val token = waitFor { pushPrefs.getString("fcm_token", null) }
        waitFor { BackendServer.pushTokens[token] }
        // Linking sets the RevenueCat app user id, stores user_id in the push preferences and ties
        // the token to the user on the backend.
        val linked = call("onUserLogin", mapOf("userId" to "db-uuid-1")).map
        assertTrue(linked.getBoolean("success"))
        assertEquals("db-uuid-1", call("getCustomerInfo").map.getString("originalAppUserId"))
        assertEquals("db-uuid-1", pushPrefs.getString("user_id", null))
        waitFor { BackendServer.pushTokens[token]?.takeIf { it.userId == "db-uuid-1" } }

        call("login", "Google")
        // Logout answers with the provider that was signed in and loads the given path on the base
        // host.
        val out = call("logout", "/bye").map
        assertEquals(true, out.getBoolean("success"))
        assertEquals("Google", out.getString("provider"))
        assertNull(pushPrefs.getString("user_id", null))
        // The backend drops the token's user.
        waitFor { BackendServer.pushTokens[token]?.takeIf { it.userId == null } }
        assertEquals("https://app.example/bye", shadowOf(webView).lastLoadedUrl)
        assertEquals(false, call("isLoggedIn").result)

        // A plain string user id is accepted as well; completeLogout then clears it again and
        // loads the given absolute URL.
        call("onUserLogin", "db-uuid-2")
        val complete = call("completeLogout", "https://app.example/login").map
        assertEquals(true, complete.getBoolean("complete"))
        assertNull(pushPrefs.getString("user_id", null))
        assertEquals("https://app.example/login", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun oauthCompletionAndGoogleOAuthLink() {
        // An error entry wins over a token in the same map and is echoed back.
        assertEquals("access_denied", call("onOAuthComplete", mapOf("error" to "access_denied", "token" to "t")).map.getString("error"))
        val ok = call("onOAuthComplete", mapOf("code" to "c1")).map
        assertEquals(true, ok.getBoolean("success"))
        assertEquals("c1", ok.getString("code"))
        // A bare string argument is treated as the token.
        assertEquals("tok", call("onOAuthComplete", "tok").map.getString("token"))

        // An https URL is handed to the system as an ACTION_VIEW intent rather than loaded in the
        // page.
        assertEquals(true, call("openExternalUrl", "https://accounts.example/o/oauth2").map.getBoolean("success"))
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://accounts.example/o/oauth2", opened.dataString)
    }
}
