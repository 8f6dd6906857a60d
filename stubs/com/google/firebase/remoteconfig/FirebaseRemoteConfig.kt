// Stand-in for Firebase Remote Config (Google's server can't be had here).
// Values live in memory, empty by default; fetchAndActivate finds nothing new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * No comment.
 */
class FirebaseRemoteConfig private constructor() {
    private val values = mutableMapOf<String, String>()

    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = synchronized(values) { values[key].orEmpty() }

    /** For tests: in-app default values, as the real SDK takes them. */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        synchronized(values) { defaults.forEach { (key, value) -> values[key] = value.toString() } }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        /**
         * Needs no prior FirebaseApp setup, unlike the real getInstance, which throws without one.
         */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
