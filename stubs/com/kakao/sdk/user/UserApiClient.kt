// Stand-in for the Kakao Login SDK (a sign-in service; not served by any registry here).
// loginWithKakaoAccount signs in a local account and keeps its access token for the process.
package com.kakao.sdk.user

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.kakao.sdk.auth.model.OAuthToken
import java.util.UUID

class UserApiClient private constructor() {
    @Volatile
    private var token: OAuthToken? = null

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        // No account page opens, context is ignored and no error ever comes back, unlike the SDK.
        Handler(Looper.getMainLooper()).post {
            val current = token ?: OAuthToken("kakao-" + UUID.randomUUID()).also { token = it }
            callback(current, null)
        }
    }

    companion object {
        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
