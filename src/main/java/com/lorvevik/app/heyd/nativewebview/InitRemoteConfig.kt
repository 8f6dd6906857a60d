/*
 * Fetches and activates Remote Config values, suspending until the task completes; any exception
 * is logged and swallowed, so a failed fetch never reaches the caller.
 */
package com.lorvevik.app.heyd.nativewebview

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.tasks.await

internal suspend fun initRemoteConfig(
    remoteConfig: FirebaseRemoteConfig,
    activity: MainActivity,
) {
    try {
        remoteConfig.fetchAndActivate().await()
    } catch (e: Exception) {
        android.util.Log.e("MainActivity", "[RemoteConfig] fetchAndActivate failed", e)
    }
}
