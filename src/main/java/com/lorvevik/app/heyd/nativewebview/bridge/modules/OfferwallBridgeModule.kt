package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.app.Activity
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.WebViewJSEvaluator
import com.lorvevik.app.heyd.nativewebview.offerwall.OfferwallActivity
import com.lorvevik.app.heyd.nativewebview.offerwall.OfferwallService
import com.lorvevik.app.heyd.nativewebview.offerwall.TapjoyService

import kotlinx.coroutines.CompletableDeferred

/**
 * Offerwall bridge module for the offerwall and Tapjoy integration.
 * Handles: openOfferwall, isOfferwallReady, showTapjoyOfferwall, isTapjoyReady
 *
 * Contract notes:
 * - Offerwall user ID: Uses database UUID via AuthManager.currentUserDbUuid.
 * - openOfferwall resolves when the OfferwallActivity closes (not immediately).
 *   After the offerwall closes, evaluates window.onRefreshDartBalance() in the
 *   WebView to trigger a balance refresh in the dApp.
 */
class OfferwallBridgeModule(
    private val activity: Activity,
    private val authManager: AuthManager,
    private val jsEvaluator: WebViewJSEvaluator
) : BridgeModule {

    companion object {
        private const val TAG = "OfferwallBridge"
        /**
         * CONTENT_ID is checked only for being non-empty, in both the open and the readiness
         * paths.
         */
        private const val CONTENT_ID = "YOUR_OFFERWALL_CONTENT_ID"
    }

    override val handlerNames: Set<String> = setOf(
        "openOfferwall",
        "isOfferwallReady",
        "showTapjoyOfferwall",
        "isTapjoyReady"
    )

    override suspend fun handle(handlerName: String, args: List<Any?>): Any? = when (handlerName) {
        "openOfferwall" -> handleOpenOfferwall()
        "isOfferwallReady" -> handleIsOfferwallReady()
        "showTapjoyOfferwall" -> handleShowTapjoyOfferwall()
        "isTapjoyReady" -> handleIsTapjoyReady()
        else -> throw IllegalArgumentException("Unknown handler: $handlerName")
    }

    private suspend fun handleOpenOfferwall(): Any {
        // Build the offerwall URL on-the-fly.
        // User ID uses database UUID from AuthManager.currentUserDbUuid (not Firebase UID).
        val prodUrl = OfferwallService.buildOfferwallUrl(authManager.currentUserDbUuid)

        // A null URL means the link could not be built. The error code is chosen in priority
        // order: a missing content ID first, then no session, and otherwise cannot_open.
        if (prodUrl == null) {
            val contentIdValid = CONTENT_ID.isNotEmpty()

            // Session exists if there is a Firebase UID or a database UUID
            val hasSession = FirebaseAuth.getInstance().currentUser?.uid != null ||
                !authManager.currentUserDbUuid.isNullOrEmpty()

            val error = when {
                !contentIdValid -> "missing_content_id"
                !hasSession -> "login_required"
                else -> "cannot_open"
            }

            Log.w(TAG, "Failed to build offerwall URL: $error")
            return mapOf("success" to false, "error" to error)
        }

        // The deferred is registered before launch so that completion on close always has a
        // target. The handler suspends on it until then.
        val completion = CompletableDeferred<Unit>()
        OfferwallActivity.setCompletionDeferred(completion)

        OfferwallActivity.launch(activity, prodUrl)
        val env = "prod"

        Log.d(TAG, "Opened offerwall env=$env, awaiting close...")
        // This bridge call returns only after the deferred completes. If it never completes, the
        // JS caller never gets a result.
        completion.await()
        Log.d(TAG, "Offerwall closed, triggering balance refresh")

        // Trigger balance refresh in dApp by calling window.onRefreshDartBalance()
        jsEvaluator.callJSFunction("window.onRefreshDartBalance", mapOf(
            "timestamp" to System.currentTimeMillis()
        ))

        // env is always "prod" on success.
        return mapOf("success" to true, "env" to env)
    }

    private fun handleShowTapjoyOfferwall(): Any {
        if (!TapjoyService.isConnected()) {
            Log.w(TAG, "Tapjoy not connected")
            return mapOf("success" to false, "error" to "tapjoy_not_connected")
        }
        // Success is returned as soon as the show call is made. The Tapjoy result is only logged
        // and never reaches JS.
        TapjoyService.showOfferwall(activity) { result ->
            Log.d(TAG, "Tapjoy offerwall result: $result")
        }
        return mapOf("success" to true)
    }

    private fun handleIsOfferwallReady(): Any {
        // Check if the offerwall service is initialized and has a valid content ID
        val contentIdValid = CONTENT_ID.isNotEmpty()
        // ready requires both initialization and a non-empty content ID. The other two fields say
        // which one is missing.
        return mapOf(
            "ready" to (OfferwallService.isInitialized() && contentIdValid),
            "initialized" to OfferwallService.isInitialized(),
            "hasContentId" to contentIdValid
        )
    }

    private fun handleIsTapjoyReady(): Any {
        return mapOf("ready" to TapjoyService.isConnected())
    }

}
