/*
 * Gets an access token from the Naver or Kakao login SDK by suspending until the SDK callback
 * fires. It then trades that token with the backend for a Firebase custom token. Each callback
 * path resumes the coroutine either with the token or with an IllegalStateException carrying the
 * SDK's message. The exchange is a blocking HTTP POST run on the IO dispatcher.
 */
package com.lorvevik.app.heyd.nativewebview.auth

import android.app.Activity
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Naver / Kakao 로그인 SDK 호출과 백엔드 토큰 교환.
 * 실패나 취소는 SDK 메시지를 담은 예외로 던진다.
 */
object SocialLoginHelper {
    private const val TIMEOUT_MS = 15_000

    suspend fun naverAccessToken(activity: Activity): String = suspendCancellableCoroutine { cont ->
        NaverIdLoginSDK.authenticate(activity, object : OAuthLoginCallback {
            override fun onSuccess() {
                val token = NaverIdLoginSDK.getAccessToken()
                // An SDK success with a null or empty token is still treated as a failure.
                if (token.isNullOrEmpty()) {
                    cont.resumeWithException(IllegalStateException("Naver login returned no access token"))
                } else {
                    cont.resume(token)
                }
            }

            override fun onFailure(httpStatus: Int, message: String) {
                cont.resumeWithException(IllegalStateException("Naver login failed ($httpStatus): $message"))
            }

            override fun onError(errorCode: Int, message: String) {
                // SDK errors are reported the same way as failures, with the error code in the
                // status position.
                onFailure(errorCode, message)
            }
        })
    }

    suspend fun kakaoAccessToken(activity: Activity): String = suspendCancellableCoroutine { cont ->
        UserApiClient.instance.loginWithKakaoAccount(activity) { token, error ->
            when {
                error != null -> cont.resumeWithException(IllegalStateException("Kakao login failed: ${error.message}", error))
                // A null token with no error is also a failure, so the call never resumes with
                // null.
                token == null -> cont.resumeWithException(IllegalStateException("Kakao login returned no token"))
                else -> cont.resume(token.accessToken)
            }
        }
    }

    /**
     * POST {provider, access_token} to the backend and answer its Firebase custom token.
     */
    suspend fun exchangeSocialToken(baseUrl: String, provider: String, accessToken: String): String =
        withContext(Dispatchers.IO) {
            // 15-second connect and read timeouts bound how long the IO thread can block. doOutput
            // must be set before the body is written.
            val connection = (URL("$baseUrl/api/v1/auth/social/exchange").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            try {
                val body = JSONObject().put("provider", provider).put("access_token", accessToken)
                connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
                // Reading responseCode completes the request. Any non-2xx status, such as 401,
                // throws before the reply body is read, so error bodies are never parsed.
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException("Token exchange failed: HTTP $code")
                val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                // optString returns "" for a missing key, and ifEmpty turns that into null. So a
                // missing token and an empty token both throw.
                reply.optString("custom_token").ifEmpty { null }
                    ?: throw IllegalStateException("Token exchange reply has no custom_token")
            } finally {
                // Runs on success and on every throw, releasing the connection.
                connection.disconnect()
            }
        }
}
