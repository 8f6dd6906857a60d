/*
 * Wraps the Airbridge SDK in a stateless singleton that sets up the SDK from the Application,
 * bridges a WebView, passes the Airbridge device UUID to RevenueCat's shared Purchases instance,
 * and resolves direct deeplinks, deferred deeplinks and tracking-link clicks through caller
 * callbacks. The web, device-id, deeplink and click helpers call Airbridge.Interface with no setup
 * check of their own, so they depend on initialize having run first. When the SDK declines or
 * fails a direct deeplink, the intent's raw data URI is handed to the caller instead.
 */
package com.lorvevik.app.heyd.nativewebview.airbridge

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeOptionBuilder
import com.revenuecat.purchases.Purchases
import java.util.concurrent.atomic.AtomicBoolean

object AirbridgeService {
    private const val TAG = "AirbridgeService"

    private const val AIRBRIDGE_APP_NAME = "YOUR_AIRBRIDGE_APP_NAME"
    private const val AIRBRIDGE_APP_TOKEN = "YOUR_AIRBRIDGE_APP_TOKEN"
    private const val AIRBRIDGE_WEB_TOKEN = "YOUR_AIRBRIDGE_WEB_TOKEN"

    /**
     * A host matches if it equals an entry or is a subdomain of one. For example, go.abr.ge
     * matches but notabr.ge does not, because the suffix check includes the leading dot.
     */
    private val trackingHosts = setOf(
        "abr.ge",
        "airbridge.io",
    )

    fun initialize(context: Context) {
        // An empty name or token makes this return quietly rather than throw. The web token is
        // checked on its own in createWebInterface.
        if (AIRBRIDGE_APP_NAME.isEmpty() || AIRBRIDGE_APP_TOKEN.isEmpty()) {
            Log.w(TAG, "Missing app name or token, skipping initialization")
            return
        }

        val option = AirbridgeOptionBuilder(
            AIRBRIDGE_APP_NAME,
            AIRBRIDGE_APP_TOKEN,
        )
            .setTrackAirbridgeDeeplinkOnlyEnabled(true)
            .setTrackMetaDeferredAppLinkEnabled(true)
            .setTrackInSessionLifeCycleEventEnabled(true)
            .setSessionTimeout(300L)
            .build()

        // The cast expects applicationContext to be an Application, which is what an Android app's
        // application context is.
        Airbridge.Interface.initializeSDK(
            context.applicationContext as Application,
            option,
        )
        Log.d(TAG, "Initialized with app: $AIRBRIDGE_APP_NAME")
    }

    fun createWebInterface(webView: WebView) {
        if (AIRBRIDGE_WEB_TOKEN.isEmpty()) {
            Log.w(TAG, "Missing web token, skipping web interface setup")
            return
        }
        Airbridge.Interface.setWebInterface(
            webView = webView,
            token = AIRBRIDGE_WEB_TOKEN,
        )
        Log.d(TAG, "Web interface configured")
    }

    fun linkRevenueCatDeviceId() {
        // The UUID arrives in a callback. An exception from the Purchases call is caught and
        // logged, so it does not escape the callback.
        Airbridge.Interface.fetchDeviceUUID(
            onSuccess = { deviceUUID ->
                try {
                    Purchases.sharedInstance.setAirbridgeDeviceID(deviceUUID)
                    Log.d(TAG, "RevenueCat Airbridge device id linked")
                } catch (error: Exception) {
                    Log.w(TAG, "setAirbridgeDeviceID failed: ${error.message}")
                }
            },
            onFailure = { error ->
                Log.w(TAG, "Airbridge fetchDeviceUUID failed: ${error.message}")
            },
        )
    }

    fun handleDeeplink(intent: Intent?, onResolved: (Uri) -> Unit) {
        val currentIntent = intent ?: return
        // If the SDK reports it did not take the intent, the block below passes on the raw data
        // URI. If it takes the intent but fails, onFailure passes that same URI. An intent with no
        // data gets no callback on either fallback path.
        val didHandle = Airbridge.Interface.handleDeeplink(
            intent = currentIntent,
            onSuccess = { resolvedUri ->
                Log.d(TAG, "Airbridge deeplink resolved: $resolvedUri")
                onResolved(resolvedUri)
            },
            onFailure = { error ->
                Log.w(TAG, "Airbridge deeplink resolve failed: ${error.message}")
                currentIntent.data?.let(onResolved)
            },
        )

        if (!didHandle) {
            currentIntent.data?.let(onResolved)
        }
    }

    fun handleDeferredDeeplink(onResolved: (Uri) -> Unit) {
        // Unlike handleDeeplink there is no fallback here. A null URI, a failure or an unhandled
        // result is only logged, so onResolved may never run.
        val didHandle = Airbridge.Interface.handleDeferredDeeplink(
            onSuccess = { uri ->
                if (uri != null) {
                    Log.d(TAG, "Airbridge deferred deeplink resolved: $uri")
                    onResolved(uri)
                } else {
                    Log.d(TAG, "Deferred deeplink callback returned null")
                }
            },
            onFailure = { error ->
                Log.w(TAG, "Airbridge deferred deeplink resolve failed: ${error.message}")
            },
        )

        if (!didHandle) {
            Log.d(TAG, "No deferred deeplink to resolve")
        }
    }

    fun isTrackingLink(uri: Uri): Boolean {
        // Lowercasing makes the match case-insensitive, so ABR.GE matches. A URI with no host
        // returns false.
        val host = uri.host?.lowercase() ?: return false
        return trackingHosts.any { trackingHost ->
            host == trackingHost || host.endsWith(".$trackingHost")
        }
    }

    /**
     * Returns true for every tracking link, whether or not the click succeeds. False means the URI
     * was left untouched.
     */
    fun clickTrackingLink(uri: Uri, onFallback: (() -> Unit)? = null): Boolean {
        if (!isTrackingLink(uri)) return false

        // Ensures the fallback runs at most once
        val didComplete = AtomicBoolean(false)
        // Both the failure callback and the unhandled branch below can reach this, possibly at
        // different times. compareAndSet lets only the first caller run onFallback.
        val completeFallback = {
            if (didComplete.compareAndSet(false, true)) {
                onFallback?.invoke()
            }
        }

        val didHandle = Airbridge.Interface.click(
            uri = uri,
            onSuccess = {
                Log.d(TAG, "Airbridge click handled: $uri")
            },
            onFailure = { error ->
                Log.w(TAG, "Airbridge click failed: ${error.message}")
                completeFallback()
            },
        )

        if (!didHandle) {
            Log.w(TAG, "Airbridge click not handled: $uri")
            completeFallback()
        }
        return true
    }
}
