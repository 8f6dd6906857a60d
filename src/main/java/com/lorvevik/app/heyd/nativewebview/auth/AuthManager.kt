package com.lorvevik.app.heyd.nativewebview.auth

import android.util.Base64
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Firebase 인증 상태를 관리.
 * - 로그아웃
 * - ID Token 갱신
 * - Auth 상태 변화 리스너
 */
class AuthManager {

    companion object {
        private const val TAG = "AuthManager"
        /**
         * 50 minutes is 3,000,000 ms; the first run comes one interval after start, not
         * immediately.
         */
        private const val TOKEN_REFRESH_INTERVAL = 50 * 60 * 1000L // 50분 (토큰 만료 전)
        private const val AUTH_INIT_TIMEOUT = 15_000L // 15초 콜드 스타트 타임아웃
        private const val TOKEN_EXPIRY_THRESHOLD = 300L // 5분 (초)
    }

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private var tokenRefreshTimer: Timer? = null
    private var authInitDeferred = CompletableDeferred<Unit>()

    /** 현재 사용자의 DB UUID */
    @Volatile
    var currentUserDbUuid: String? = null

    /** 현재 사용자의 관리자 권한 */
    @Volatile
    var currentUserIsAdmin: Boolean = false

    /** 캐시된 토큰 */
    @Volatile
    private var cachedToken: String? = null
    private val refreshMutex = Mutex()
    private var refreshDeferred: CompletableDeferred<String?>? = null

    /**
     * 현재 로그인된 사용자
     */
    val user: FirebaseUser?
        get() = auth.currentUser

    /**
     * 로그인 여부
     */
    val isLoggedIn: Boolean
        get() = auth.currentUser != null

    private val authStateListener: FirebaseAuth.AuthStateListener

    init {
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            Log.d(TAG, "Auth state changed: user=${user?.uid}")
            // The first callback, with or without a user, unblocks waitForAuthInit; later
            // callbacks leave it completed.
            if (!authInitDeferred.isCompleted) authInitDeferred.complete(Unit)
            // A sign-in, even of another account without a sign-out between, drops the previous
            // session's token.
            cachedToken = null
            if (user != null) {
                startTokenRefreshTimer()
            } else {
                stopTokenRefreshTimer()
            }
        }
        auth.addAuthStateListener(authStateListener)
    }

    /**
     * 콜드 스타트 시 Firebase Auth 초기화 대기 (타임아웃 포함).
     * @return true if auth initialized, false if timed out
     */
    suspend fun waitForAuthInit(): Boolean {
        // After 15 seconds this returns false and the caller continues without a known auth state.
        return withTimeoutOrNull(AUTH_INIT_TIMEOUT) {
            authInitDeferred.await()
            true
        } ?: false
    }

    /**
     * 만료 임박 토큰이면 자동 갱신, 아니면 캐시 토큰 반환.
     */
    suspend fun getIdTokenSafe(): String? {
        val user = auth.currentUser
        if (user == null) {
            Log.d(TAG, "getIdTokenSafe: no user")
            return null
        }

        val cached = cachedToken
        if (cached != null && !isTokenExpiringSoon(cached)) {
            Log.d(TAG, "getIdTokenSafe: using cached token")
            return cached
        }

        Log.d(TAG, "getIdTokenSafe: ${if (cached == null) "no cached token, refreshing" else "cached token expiring soon, refreshing"}")
        return forceRefreshIdToken()
    }

    /**
     * ID Token 강제 갱신 (Mutex로 동시 호출 방지, in-flight Deferred 공유)
     */
    suspend fun forceRefreshIdToken(): String? {
        val user = auth.currentUser
        if (user == null) {
            Log.d(TAG, "forceRefreshIdToken: no user")
            return null
        }

        // in-flight 갱신 참여 (대기에 의한 딜레이 없음)
        refreshDeferred?.let {
            Log.d(TAG, "forceRefreshIdToken: joining in-flight refresh")
            return it.await()
        }

        return refreshMutex.withLock {
            // Mutex 획득 후 한 번 더 확인 (다른 코루틴이 시작했을 수 있음)
            refreshDeferred?.let {
                Log.d(TAG, "forceRefreshIdToken: joining in-flight refresh (locked)")
                return@withLock it.await()
            }

            val deferred = CompletableDeferred<String?>()
            refreshDeferred = deferred
            val startTime = System.currentTimeMillis()
            try {
                val tokenResult = user.getIdToken(true).await()
                val token = tokenResult.token
                cachedToken = token
                val elapsed = System.currentTimeMillis() - startTime
                Log.d(TAG, "forceRefreshIdToken: refreshed (${elapsed}ms)")
                deferred.complete(token)
                token
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - startTime
                Log.e(TAG, "Token refresh failed (${elapsed}ms)", e)
                // The shared deferred is always completed, with null on failure, so joined callers
                // never hang and get null rather than an exception.
                deferred.complete(null)
                null
            } finally {
                // Cleared in finally so the next call starts a fresh refresh instead of reusing a
                // finished result.
                refreshDeferred = null
            }
        }
    }

    /**
     * 로그인 프로바이더 (Google / Apple)
     */
    fun getProvider(): String {
        val providerData = auth.currentUser?.providerData ?: return "unknown"
        for (info in providerData) {
            // The first Google or Apple entry wins; any other provider gives "unknown".
            when (info.providerId) {
                "google.com" -> return "Google"
                "apple.com" -> return "Apple"
            }
        }
        return "unknown"
    }

    /**
     * 로그아웃
     */
    suspend fun signOut() {
        auth.signOut()
        cachedToken = null
        currentUserDbUuid = null
        currentUserIsAdmin = false
        stopTokenRefreshTimer()
    }

    /**
     * 주기적 토큰 갱신 타이머 시작
     */
    private fun startTokenRefreshTimer() {
        // Stopped first so repeated sign-in callbacks never leave more than one timer running.
        stopTokenRefreshTimer()
        tokenRefreshTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer thread outside refreshMutex and writes cachedToken
                    // directly.
                    auth.currentUser?.getIdToken(true)
                        ?.addOnSuccessListener { result ->
                            cachedToken = result.token
                            Log.d(TAG, "Token auto-refreshed")
                        }
                        ?.addOnFailureListener { e ->
                            Log.e(TAG, "Token auto-refresh failed", e)
                        }
                }
            }, TOKEN_REFRESH_INTERVAL, TOKEN_REFRESH_INTERVAL)
        }
    }

    private fun stopTokenRefreshTimer() {
        tokenRefreshTimer?.cancel()
        tokenRefreshTimer = null
    }

    /**
     * JWT 토큰 만료 임박 여부 체크 (만료 5분 전이면 true).
     */
    private fun isTokenExpiringSoon(token: String): Boolean {
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return true
            // The payload is the second dot-separated segment, base64url-encoded without padding.
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            val exp = JSONObject(payload).optLong("exp", 0L)
            val now = System.currentTimeMillis() / 1000
            // Example: exp 1000 and now 800 leave 200 seconds, under 300, so the token is
            // refreshed. A missing exp reads as 0 and always counts as expiring.
            exp - now < TOKEN_EXPIRY_THRESHOLD
        } catch (_: Exception) {
            true // 디코딩 실패 시 갱신 시도
        }
    }

    /**
     * 리소스 정리
     */
    fun destroy() {
        auth.removeAuthStateListener(authStateListener)
        stopTokenRefreshTimer()
    }
}
