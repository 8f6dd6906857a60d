// Stand-in for the Tapjoy SDK (an ad service; not served by any registry here).
// It connects at once; an offerwall placement answers with no content.
package com.tapjoy

import android.content.Context
import android.os.Handler
import android.os.Looper

class TJError(val code: Int, val message: String?)

interface TJConnectListener {
    fun onConnectSuccess()
    fun onConnectFailure(code: Int, message: String)
}

interface TJPlacementListener {
    fun onRequestSuccess(placement: TJPlacement)
    fun onRequestFailure(placement: TJPlacement, error: TJError)
    fun onContentReady(placement: TJPlacement)
    fun onContentShow(placement: TJPlacement)
    fun onContentDismiss(placement: TJPlacement)
}

class TJPlacement internal constructor(val name: String, private val listener: TJPlacementListener) {
    @Volatile
    var isContentAvailable: Boolean = false
        private set

    fun requestContent() {
        // onContentReady never follows, so isContentAvailable stays false.
        Tapjoy.mainHandler.post {
            if (Tapjoy.isConnected()) {
                listener.onRequestSuccess(this)
            } else {
                listener.onRequestFailure(this, TJError(-1, "Tapjoy is not connected"))
            }
        }
    }

    /**
     * Does nothing; the SDK would show the offerwall and report its show and dismiss.
     */
    fun showContent() {}
}

object Tapjoy {
    internal val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var connected = false

    @JvmStatic
    fun connect(context: Context, sdkKey: String, listener: TJConnectListener): Boolean {
        if (sdkKey.isEmpty()) {
            mainHandler.post { listener.onConnectFailure(-1, "Missing SDK key") }
            return false
        }
        connected = true
        mainHandler.post { listener.onConnectSuccess() }
        return true
    }

    @JvmStatic
    fun isConnected(): Boolean = connected

    @JvmStatic
    fun getPlacement(name: String, listener: TJPlacementListener): TJPlacement = TJPlacement(name, listener)
}
