/*
 * When the activity resumes, drops the cached RevenueCat customer info and fetches it again. The
 * state is broadcast, tagged "onResume", only when the fetch returns data. A null result or an
 * exception is logged, never thrown.
 */
package com.lorvevik.app.heyd.nativewebview

import android.util.Log
import com.lorvevik.app.heyd.nativewebview.purchase.RevenueCatService

internal suspend fun refreshRevenueCatOnResume() {
    try {
        // Activity 切回時重新拉一次 CustomerInfo，避免從後台回來時還在使用舊快取狀態。
        RevenueCatService.invalidateCustomerInfoCache()
        val freshInfo = RevenueCatService.refreshCustomerInfo()
        if (freshInfo != null) {
            RevenueCatService.broadcastCurrentState("onResume")
        } else {
            Log.w(
                "MainActivity",
                "onResume: refreshCustomerInfo returned null, skipping broadcast",
            )
        }
    } catch (e: Exception) {
        Log.w("MainActivity", "onResume RevenueCat refresh failed", e)
    }
}
