/*
 * Tracks whether initialize has run, and builds the offerwall URL from the content id and the
 * URL-encoded user id. Until initialize is called, every build returns null.
 */
package com.lorvevik.app.heyd.nativewebview.offerwall

import android.util.Log
import java.net.URLEncoder

/**
 * Builds the offerwall page URL for the signed-in user.
 */
object OfferwallService {
    private const val TAG = "OfferwallService"
    private const val OFFERWALL_BASE_URL = "https://offerwall.example"
    private const val CONTENT_ID = "YOUR_OFFERWALL_CONTENT_ID"

    @Volatile
    private var initialized = false

    fun initialize() {
        initialized = true
        Log.d(TAG, "Initialized")
    }

    fun isInitialized(): Boolean = initialized

    /**
     * Null when the service is not initialized, the content id is empty or there is no user id.
     */
    fun buildOfferwallUrl(userDbUuid: String?): String? {
        if (!initialized || CONTENT_ID.isEmpty() || userDbUuid.isNullOrEmpty()) return null
        // Form encoding, so a space in the id becomes "+" and "&" becomes "%26", keeping the query
        // intact.
        val encodedUser = URLEncoder.encode(userDbUuid, "UTF-8")
        return "$OFFERWALL_BASE_URL/?content_id=$CONTENT_ID&user_id=$encodedUser"
    }
}
