/*
 * Turns the host Activity's callback into a suspending call and converts its outcome into a
 * string-keyed map. present builds a one-shot listener backed by a CompletableDeferred, pins it in
 * a field, launches the host and suspends until the listener completes the deferred. The field is
 * cleared whether the wait ends with a result or by cancellation. resultToWebMap is a plain
 * mapping from each Result case to key/value pairs.
 */
package com.lorvevik.app.heyd.nativewebview.purchase

import androidx.activity.ComponentActivity
import com.revenuecat.purchases.CustomerInfo
import kotlinx.coroutines.CompletableDeferred

/**
 * Presents the RevenueCat native Customer Center UI via a dedicated host
 * Activity. Exposes a suspending [present] call that callers can await.
 */
class CustomerCenterPresenter(
    private val activity: ComponentActivity,
) {

    suspend fun present(): Result {
        val deferred = CompletableDeferred<Result>()
        val listener = object : CustomerCenterHostActivity.ResultListener {
            override fun onResult(result: Result) {
                // Only the first result completes the deferred; any later call is ignored.
                if (!deferred.isCompleted) deferred.complete(result)
            }
        }
        // The host holds its listener weakly; this keeps it until the result arrives, or a
        // collected listener would leave this call waiting for ever.
        pendingListener = listener
        CustomerCenterHostActivity.launch(
            from = activity,
            listener = listener,
        )
        return try {
            // When launch fails synchronously, the deferred is already completed with Failed, so
            // this returns at once.
            deferred.await()
        } finally {
            pendingListener = null
        }
    }

    private var pendingListener: CustomerCenterHostActivity.ResultListener? = null

    sealed class Result {
        object Dismissed : Result()
        data class Restored(val customerInfo: CustomerInfo) : Result()
        data class Failed(val error: Throwable) : Result()
        data class Unavailable(val reason: String) : Result()
    }

    companion object {
        private const val TAG = "CustomerCenterPresenter"

        /**
         * Every map carries success, presented and action. success is true only for Dismissed and
         * Restored, and presented is false only for Unavailable. A Failed error with a null
         * message falls back to "customer_center_error".
         */
        fun resultToWebMap(result: Result): Map<String, Any?> = when (result) {
            is Result.Dismissed -> mapOf(
                "success" to true,
                "presented" to true,
                "action" to "dismissed",
                "restored" to false,
            )
            is Result.Restored -> {
                val premium = RevenueCatService.findPremiumEntitlement(result.customerInfo)
                // A missing premium entitlement yields false rather than null: premium == null
                // gives isActive = false.
                val isActive = premium?.isActive == true
                mapOf(
                    "success" to true,
                    "presented" to true,
                    "action" to "restored",
                    "restored" to true,
                    "isActive" to isActive,
                    "originalAppUserId" to result.customerInfo.originalAppUserId,
                )
            }
            is Result.Failed -> mapOf(
                "success" to false,
                "presented" to true,
                "action" to "error",
                "error" to (result.error.message ?: "customer_center_error"),
            )
            is Result.Unavailable -> mapOf(
                "success" to false,
                "presented" to false,
                "action" to "unavailable",
                "error" to result.reason,
            )
        }
    }
}
