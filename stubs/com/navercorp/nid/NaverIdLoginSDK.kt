// Stand-in for the Naver Login SDK (a sign-in service; not served by any registry here).
// authenticate signs in a local account and keeps its access token for the process.
package com.navercorp.nid

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.navercorp.nid.oauth.OAuthLoginCallback
import java.util.UUID

object NaverIdLoginSDK {
    @Volatile
    private var accessToken: String? = null

    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        // Never opens a login screen or calls onFailure or onError, unlike the real SDK.
        Handler(Looper.getMainLooper()).post {
            if (accessToken == null) accessToken = "naver-" + UUID.randomUUID()
            callback.onSuccess()
        }
    }

    fun getAccessToken(): String? = accessToken
}
