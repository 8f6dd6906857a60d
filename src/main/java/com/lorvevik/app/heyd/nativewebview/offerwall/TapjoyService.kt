/*
 * Connects the Tapjoy SDK with the application context and shows its offerwall placement on
 * request. showOfferwall reports progress through onResult as placement callbacks fire. A request
 * failure or an empty placement ends the flow. Otherwise onContentReady shows the content on the
 * UI thread, and showing and dismissal are each reported, so onResult can run more than once per
 * request.
 */
package com.lorvevik.app.heyd.nativewebview.offerwall

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.Tapjoy

/**
 * Tapjoy connection and offerwall placement.
 */
object TapjoyService {
    private const val TAG = "TapjoyService"
    private const val SDK_KEY = "YOUR_TAPJOY_SDK_KEY"
    private const val OFFERWALL_PLACEMENT = "Offerwall"

    fun connect(context: Context) {
        // The application context keeps the SDK from holding the activity. Connect results are
        // only logged.
        Tapjoy.connect(context.applicationContext, SDK_KEY, object : TJConnectListener {
            override fun onConnectSuccess() {
                Log.d(TAG, "Tapjoy connected")
            }

            override fun onConnectFailure(code: Int, message: String) {
                Log.w(TAG, "Tapjoy connect failed: $code $message")
            }
        })
    }

    fun isConnected(): Boolean = Tapjoy.isConnected()

    /**
     * Requests the offerwall placement and shows it when it has content. onResult gets
     * "shown", "dismissed", "no_content" or "error: ...".
     */
    fun showOfferwall(activity: Activity, onResult: (String) -> Unit) {
        val placement = Tapjoy.getPlacement(OFFERWALL_PLACEMENT, object : TJPlacementListener {
            override fun onRequestSuccess(placement: TJPlacement) {
                // When content is available nothing is reported here; onContentShow reports it
                // later.
                if (!placement.isContentAvailable) onResult("no_content")
            }

            override fun onRequestFailure(placement: TJPlacement, error: TJError) {
                onResult("error: ${error.message}")
            }

            override fun onContentReady(placement: TJPlacement) {
                // showContent is posted to the activity's UI thread, whatever thread this callback
                // runs on.
                activity.runOnUiThread { placement.showContent() }
            }

            override fun onContentShow(placement: TJPlacement) {
                onResult("shown")
            }

            override fun onContentDismiss(placement: TJPlacement) {
                onResult("dismissed")
            }
        })
        // The listener is attached when the placement is created, before the request starts, so no
        // callback arrives unobserved.
        placement.requestContent()
    }
}
