/*
 * Exposes Play in-app review to the web layer through three handlers that handle dispatches by
 * name. Availability is probed by requesting review info, and any exception counts as unavailable.
 * A review request fetches that info, launches the flow and awaits it, and can fall back to the
 * store page. Opening the store tries the market URI first, then the web URL if that throws, and
 * reports the outcome as a Boolean.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.google.android.play.core.review.ReviewManagerFactory
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule

import kotlinx.coroutines.tasks.await

/**
 * In-App Review bridge module for Google Play Store reviews.
 * Handles: isInAppReviewAvailable, requestInAppReview, openAppStoreListing
 */
class ReviewBridgeModule(
    private val activity: Activity
) : BridgeModule {

    companion object {
        private const val TAG = "ReviewBridge"
    }

    override val handlerNames: Set<String> = setOf(
        "isInAppReviewAvailable",
        "requestInAppReview",
        "openAppStoreListing"
    )

    override suspend fun handle(handlerName: String, args: List<Any?>): Any = when (handlerName) {
        "isInAppReviewAvailable" -> handleIsAvailable()
        "requestInAppReview" -> handleRequestReview(args)
        "openAppStoreListing" -> handleOpenStoreListing()
        else -> throw IllegalArgumentException("Unknown handler: $handlerName")
    }

    /**
     * Each call builds a fresh manager and request and discards the ReviewInfo, so this only tests
     * that the request completes without throwing.
     */
    private suspend fun handleIsAvailable(): Boolean {
        return try {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.await()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Review not available", e)
            false
        }
    }

    private suspend fun handleRequestReview(args: List<Any?>): Map<String, Any?> {
        // A missing or non-Boolean first argument counts as true, so the store opens on failure
        // unless the caller passes false.
        val fallbackToStore = args.getOrNull(0) as? Boolean ?: true

        try {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            val reviewInfo = request.await()
            val flow = manager.launchReviewFlow(activity, reviewInfo)
            // Success only means both tasks completed without throwing.
            flow.await()
            return mapOf("success" to true)
        } catch (e: Exception) {
            Log.e(TAG, "Review flow failed", e)
            if (fallbackToStore) {
                openPlayStore()
            }
            // The fallback's own Boolean is ignored. The reply reports failure with the exception
            // message, which may be null.
            return mapOf("success" to false, "error" to e.message)
        }
    }

    private fun handleOpenStoreListing(): Boolean {
        return openPlayStore()
    }

    private fun openPlayStore(): Boolean {
        return try {
            val packageName = activity.packageName
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            // Reached when starting the market URI throws, for example with no store app
            // installed. The HTTPS details page is then tried with the same flag.
            try {
                val packageName = activity.packageName
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                true
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open store", e2)
                false
            }
        }
    }

}
