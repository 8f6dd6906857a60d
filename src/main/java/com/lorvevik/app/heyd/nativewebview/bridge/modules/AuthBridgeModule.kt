/*
 * Exposes sign-in, sign-out, token and user-info calls to a web page through a bridge: handle
 * routes each call name to a private handler, and the handler's map is what the call returns.
 * Google sign-in uses Credential Manager, Apple uses Firebase's provider sign-in flow, and Naver
 * or Kakao trade a provider access token for a Firebase custom token. Each successful sign-in
 * forces a fresh Firebase ID token into its result. After a successful login or any logout, an
 * optional redirect argument is checked against baseUrl before it reaches redirectLoader.
 * Push-token and RevenueCat linking wait for onUserLogin, when the page reports its own user id.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.app.Activity
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import com.lorvevik.app.heyd.nativewebview.auth.SocialLoginHelper
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import com.lorvevik.app.heyd.nativewebview.notification.PushTokenManager
import com.lorvevik.app.heyd.nativewebview.purchase.RevenueCatService
import kotlinx.coroutines.tasks.await

/**
 * Auth Bridge Module
 *
 * Handles authentication: Google, Apple, Naver, Kakao login/logout, token retrieval.
 */
class AuthBridgeModule(
    private val activity: Activity,
    private val authManager: AuthManager,
    private val baseUrl: String,
    private val revenueCatService: RevenueCatService,
    private val pushTokenManager: PushTokenManager,
    private val redirectLoader: (String) -> Unit,
) : BridgeModule {

    companion object {
        private const val TAG = "AuthBridge"
    }

    /**
     * Each name here has a branch in handle; a name that reaches handle without a branch throws
     * IllegalArgumentException.
     */
    override val handlerNames = setOf(
        "getAuthToken",
        "refreshAuthToken",
        "login",
        "logout",
        "completeLogout",
        "isLoggedIn",
        "getUserInfo",
        "onUserLogin",
        "onOAuthComplete",
    )

    /**
     * Only login, getUserInfo and onUserLogin catch exceptions themselves, so a failure in the
     * other handlers reaches the caller of handle.
     */
    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        return when (handlerName) {
            "getAuthToken" -> handleGetAuthToken()
            "refreshAuthToken" -> handleRefreshAuthToken()
            "login" -> handleLogin(args)
            "logout" -> handleLogout(args)
            "completeLogout" -> handleCompleteLogout(args)
            "isLoggedIn" -> authManager.isLoggedIn
            "getUserInfo" -> handleGetUserInfo()
            "onUserLogin" -> handleOnUserLogin(args)
            "onOAuthComplete" -> handleOnOAuthComplete(args)
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    /**
     * Returns one of three shapes: a timeout with error keys, empty strings with provider
     * "unknown" when nobody is signed in, or uid, token and provider. A missing token becomes "",
     * so callers should test for an empty string rather than null.
     */
    private suspend fun handleGetAuthToken(): Map<String, Any?> {
        val startTime = SystemClock.elapsedRealtime()
        val ready = authManager.waitForAuthInit()
        if (!ready) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            Log.w(TAG, "getAuthToken timeout (${elapsed}ms)")
            return mapOf(
                "uid" to "",
                "auth_token" to "",
                "provider" to "unknown",
                "error" to "auth_init_timeout",
                "error_message" to "Firebase Auth initialization timed out",
            )
        }

        val user = authManager.user
        if (user == null) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            Log.d(TAG, "getAuthToken: no user (${elapsed}ms)")
            return mapOf("uid" to "", "auth_token" to "", "provider" to "unknown")
        }

        val token = authManager.getIdTokenSafe() ?: ""
        val elapsed = SystemClock.elapsedRealtime() - startTime
        Log.d(TAG, "getAuthToken: success (${elapsed}ms, tokenLength=${token.length})")
        return mapOf("uid" to user.uid, "auth_token" to token, "provider" to authManager.getProvider())
    }

    /**
     * A null refreshed token is reported as ""; the result carries only the token, with no uid.
     */
    private suspend fun handleRefreshAuthToken(): Map<String, Any?> {
        val startTime = SystemClock.elapsedRealtime()
        val token = authManager.forceRefreshIdToken() ?: ""
        val elapsed = SystemClock.elapsedRealtime() - startTime
        Log.d(TAG, "refreshAuthToken: completed (${elapsed}ms, tokenLength=${token.length})")
        return mapOf("auth_token" to token)
    }

    /**
     * args[0] is the provider name and args[1] an optional redirect. Provider matching ignores
     * case, so "Google" and "GOOGLE" both select the Google flow. Any exception from a provider
     * flow is caught and reported with its message and the provider string as given.
     */
    private suspend fun handleLogin(args: List<Any?>): Map<String, Any?> {
        if (args.isEmpty()) {
            return mapOf("success" to false, "error" to "No provider specified")
        }

        // A null first argument becomes the text "null" and ends in the unknown-provider branch.
        val provider = args[0].toString()
        val redirectUrl = argumentString(args, 1)
        val startTime = SystemClock.elapsedRealtime()

        Log.d(TAG, "Login request: provider='$provider', redirect='${redirectUrl ?: "none"}'")

        return try {
            val result = when (provider.lowercase()) {
                "google" -> loginWithGoogle()
                "apple" -> loginWithApple()
                "naver" -> loginWithNaver()
                "kakao" -> loginWithKakao()
                else -> mapOf("success" to false, "error" to "Unknown provider: $provider")
            }

            // The check is for the Boolean true, so a failed or unknown provider never triggers
            // the redirect.
            if (result["success"] == true) {
                applyRedirectIfNeeded(redirectUrl)
            }

            val elapsed = SystemClock.elapsedRealtime() - startTime
            Log.d(TAG, "handleLogin completed (${elapsed}ms)")
            result
        } catch (e: Exception) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            Log.e(TAG, "Login error (${elapsed}ms)", e)
            mapOf("success" to false, "error" to e.message, "provider" to provider)
        }
    }

    /**
     * Trades the Google ID token from Credential Manager for a Firebase credential, then signs in
     * to Firebase. fcm_token is always "" because push registration happens later.
     */
    private suspend fun loginWithGoogle(): Map<String, Any?> {
        Log.d(TAG, "loginWithGoogle: starting credential request")
        val credentialManager = CredentialManager.create(activity)

        // This is "" when the default_web_client_id string resource does not exist.
        val webClientId = getWebClientId()
        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId).build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val result = credentialManager.getCredential(activity, request)
        // Reads the credential's data bundle as a Google ID token credential, which the Google
        // option in the request is expected to produce.
        val googleIdToken = GoogleIdTokenCredential.createFrom(result.credential.data)
        val idToken = googleIdToken.idToken
        Log.d(TAG, "loginWithGoogle: Google ID token extracted")

        // Only the ID token is passed and the access token is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val authResult = FirebaseAuth.getInstance().signInWithCredential(credential).await()
        val user = authResult.user ?: return mapOf("success" to false, "error" to "No user")
        Log.d(TAG, "loginWithGoogle: Firebase auth success, uid=${user.uid}")

        // Passing true forces a refresh, so the returned token comes straight from the new
        // session.
        val tokenResult = user.getIdToken(true).await()
        val authToken = tokenResult.token ?: ""
        Log.d(TAG, "loginWithGoogle: ID token obtained, length=${authToken.length}")

        // Push token registration is left to onUserLogin()
        Log.d(TAG, "loginWithGoogle: complete (push token registration deferred)")

        return mapOf(
            "success" to true,
            "provider" to "Google",
            "uid" to user.uid,
            "auth_token" to authToken,
            "fcm_token" to "",
        )
    }

    /**
     * Runs Firebase's activity-based OAuth flow for "apple.com" with the Korean locale and the
     * email and name scopes, then builds the same result shape as the Google path.
     */
    private suspend fun loginWithApple(): Map<String, Any?> {
        val providerBuilder = OAuthProvider.newBuilder("apple.com")
        providerBuilder.addCustomParameter("locale", "ko")
        providerBuilder.setScopes(listOf("email", "name"))

        val authResult = FirebaseAuth.getInstance()
            .startActivityForSignInWithProvider(activity, providerBuilder.build())
            .await()

        val user = authResult.user ?: return mapOf("success" to false, "error" to "No user")
        val tokenResult = user.getIdToken(true).await()
        val authToken = tokenResult.token ?: ""

        return mapOf(
            "success" to true,
            "provider" to "Apple",
            "uid" to user.uid,
            "auth_token" to authToken,
            "fcm_token" to "",
        )
    }

    /**
     * The Naver access token from SocialLoginHelper goes through the shared exchange path.
     */
    private suspend fun loginWithNaver(): Map<String, Any?> {
        val accessToken = SocialLoginHelper.naverAccessToken(activity)
        return firebaseSignInViaExchange("naver", accessToken)
    }

    /**
     * The Kakao access token goes through the same exchange path as Naver.
     */
    private suspend fun loginWithKakao(): Map<String, Any?> {
        val accessToken = SocialLoginHelper.kakaoAccessToken(activity)
        return firebaseSignInViaExchange("kakao", accessToken)
    }

    /**
     * Exchange a provider access token for a Firebase custom token via the backend,
     * then sign in to Firebase.
     */
    private suspend fun firebaseSignInViaExchange(provider: String, accessToken: String): Map<String, Any?> {
        // The backend trades the provider access token for a Firebase custom token, which
        // signInWithCustomToken needs.
        val customToken = SocialLoginHelper.exchangeSocialToken(
            baseUrl = "https://api-prod.example",
            provider = provider,
            accessToken = accessToken,
        )

        val authResult = FirebaseAuth.getInstance().signInWithCustomToken(customToken).await()
        val user = authResult.user ?: return mapOf("success" to false, "error" to "No user")
        val tokenResult = user.getIdToken(true).await()
        val authToken = tokenResult.token ?: ""

        // The else branch capitalises the first letter, e.g. "line" becomes "Line". The callers
        // shown pass only "naver" or "kakao".
        val providerDisplay = when (provider) {
            "naver" -> "Naver"
            "kakao" -> "Kakao"
            else -> provider.replaceFirstChar { it.uppercase() }
        }

        return mapOf(
            "success" to true,
            "provider" to providerDisplay,
            "uid" to user.uid,
            "auth_token" to authToken,
            "fcm_token" to "",
        )
    }

    /**
     * The provider is read before signOut, so the response names the provider of the session that
     * is ending. args[0] is an optional redirect.
     */
    private suspend fun handleLogout(args: List<Any?>): Map<String, Any?> {
        val provider = authManager.getProvider()
        authManager.signOut()

        pushTokenManager.onUserLogout()
        applyRedirectIfNeeded(argumentString(args, 0))
        return mapOf("success" to true, "provider" to provider)
    }

    /**
     * Does the same sign-out and push cleanup as logout, but returns a complete flag instead of
     * the provider.
     */
    private suspend fun handleCompleteLogout(args: List<Any?>): Map<String, Any?> {
        authManager.signOut()
        pushTokenManager.onUserLogout()
        applyRedirectIfNeeded(argumentString(args, 0))
        return mapOf("success" to true, "complete" to true)
    }

    /**
     * When nobody is signed in, the result has no uid, email or name keys, so the page must check
     * isLoggedIn first.
     */
    private suspend fun handleGetUserInfo(): Map<String, Any?> {
        val user = authManager.user ?: return mapOf(
            "isLoggedIn" to false,
            "provider" to "none",
            "auth_token" to "",
        )
        // A token failure is turned into "" so profile fields are still returned.
        val authToken = try {
            authManager.getIdTokenSafe() ?: ""
        } catch (e: Exception) {
            ""
        }

        return mapOf(
            "uid" to user.uid,
            "email" to (user.email ?: ""),
            "displayName" to (user.displayName ?: ""),
            "photoURL" to (user.photoUrl?.toString() ?: ""),
            "isLoggedIn" to true,
            "provider" to authManager.getProvider(),
            "auth_token" to authToken,
        )
    }

    /**
     * The payload can be a plain string "abc" or a map {"userId": "abc"}. A map whose userId is
     * missing or not a string fails with "Missing userId".
     */
    private suspend fun handleOnUserLogin(args: List<Any?>): Map<String, Any?> {
        val payload = args.firstOrNull()

        // 1. Extract userId — accepts both String and Map formats
        val userId = when (payload) {
            is Map<*, *> -> payload["userId"] as? String
                ?: return mapOf("success" to false, "error" to "Missing userId")
            is String -> payload
            else -> return mapOf("success" to false, "error" to "Invalid arguments")
        }

        Log.d(TAG, "onUserLogin: userId=$userId")

        // The steps run in order and are not undone. If RevenueCat login throws, the id is already
        // stored and push registration is skipped.
        try {
            // 2. Store user ID
            authManager.currentUserDbUuid = userId

            // 3. Link RevenueCat to the user
            revenueCatService.login(userId)

            // 4. Register push token for the user
            pushTokenManager.onUserLogin(userId)

            Log.d(TAG, "onUserLogin: success")
            return mapOf("success" to true, "userId" to userId)
        } catch (e: Exception) {
            Log.e(TAG, "onUserLogin failed", e)

            return mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    /**
     * getIdentifier returns 0 for a missing resource, and that case gives "".
     */
    private fun getWebClientId(): String {
        val resId = activity.resources.getIdentifier("default_web_client_id", "string", activity.packageName)
        return if (resId != 0) activity.getString(resId) else ""
    }

    /**
     * Only reads and returns the payload, with no auth state change. An error key wins over token
     * and code, and a missing or unrecognised payload still reports success with no token.
     */
    private fun handleOnOAuthComplete(args: List<Any?>): Map<String, Any?> {
        val payload = args.firstOrNull()

        Log.d(TAG, "onOAuthComplete received")

        // Extract OAuth result from response
        return when (payload) {
            is Map<*, *> -> {
                val token = payload["token"] as? String
                val code = payload["code"] as? String
                val error = payload["error"] as? String

                if (error != null) {
                    Log.w(TAG, "OAuth completed with error: $error")
                    mapOf("success" to false, "error" to error)
                } else {
                    Log.d(TAG, "OAuth completed successfully")
                    mapOf("success" to true, "token" to (token ?: ""), "code" to (code ?: ""))
                }
            }
            is String -> {
                Log.d(TAG, "OAuth completed with token string")
                mapOf("success" to true, "token" to payload)
            }
            else -> {
                mapOf("success" to true)
            }
        }
    }

    /**
     * Trims the argument and treats blank, null or out-of-range values as absent. For example,
     * ["google", "  "] at index 1 gives null.
     */
    private fun argumentString(args: List<Any?>, index: Int): String? {
        if (index < 0 || index >= args.size) return null
        val value = args[index]?.toString()?.trim().orEmpty()
        return value.takeIf { it.isNotEmpty() }
    }

    /**
     * Nothing is loaded when resolution returns null.
     */
    private fun applyRedirectIfNeeded(redirectUrl: String?) {
        val resolved = resolveRedirectUrl(redirectUrl) ?: return
        Log.d(TAG, "Applying redirect: $resolved")
        redirectLoader(resolved)
    }

    private fun resolveRedirectUrl(rawUrl: String?): String? {
        val trimmed = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        // An absolute URL is accepted only if it uses http or https, contains no backslash, and
        // matches the base host (ignoring case) and port.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            if (trimmed.contains('\\')) return null
            val parsed = Uri.parse(trimmed)
            val scheme = parsed.scheme?.lowercase()
            if (scheme == "http" || scheme == "https") {
                val baseUri = Uri.parse(baseUrl)
                val host = parsed.host
                if (host != null && host.equals(baseUri.host, ignoreCase = true) && parsed.port == baseUri.port) {
                    return parsed.toString()
                }
                Log.w(TAG, "Redirect to other host ignored: $host")
            }
            return null
        }

        // Relative paths are resolved against the base URL
        val base = baseUrl.trimEnd('/')
        return if (trimmed.startsWith("/")) "$base$trimmed" else "$base/$trimmed"
    }
}
