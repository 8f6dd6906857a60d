/*
 * Tracks one baseline hold and a count of transient holds on keeping the screen awake, recomputing
 * after each synchronized change whether the activity window keeps FLAG_KEEP_SCREEN_ON.
 */
package com.lorvevik.app.heyd.nativewebview.system

import android.app.Activity
import android.view.WindowManager
import kotlin.math.max

object ScreenWakeController {
    private var baselineAcquired = false
    private var transientCount = 0

    @Synchronized
    fun acquireBaselineIfNeeded(activity: Activity) {
        baselineAcquired = true
        apply(activity)
    }

    @Synchronized
    fun acquire(activity: Activity) {
        transientCount += 1
        apply(activity)
    }

    @Synchronized
    fun release(activity: Activity) {
        // Clamped at zero, so an unmatched release cannot make later acquires fail to keep the
        // screen on.
        transientCount = max(0, transientCount - 1)
        apply(activity)
    }

    // Keeps the screen on while the baseline is held or any transient hold is active.
    private fun apply(activity: Activity) {
        val shouldKeepScreenOn = baselineAcquired || transientCount > 0
        // The decision is captured before posting, because window flags are changed on the UI
        // thread.
        activity.runOnUiThread {
            if (shouldKeepScreenOn) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
