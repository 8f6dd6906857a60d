/*
 * Stores notification tags and per-key on/off settings in two private SharedPreferences files, and
 * reads them back as maps. Writes use apply, so the disk write happens in the background while
 * reads in the same process see the new values at once. The country check is passed straight
 * through to CountryService.
 */
package com.lorvevik.app.heyd.nativewebview.notification

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the notification tags (key → string value) and the per-key enabled settings.
 */
class NotificationPreferencesManager(
    context: Context,
    private val countryService: CountryService
) {
    companion object {
        private const val TAGS_PREFS_NAME = "notification_tags"
        private const val SETTINGS_PREFS_NAME = "notification_settings"
    }

    private val tagPrefs: SharedPreferences =
        context.getSharedPreferences(TAGS_PREFS_NAME, Context.MODE_PRIVATE)
    private val settingPrefs: SharedPreferences =
        context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)

    fun getTags(): Map<String, String> =
        tagPrefs.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    fun addTag(key: String, value: String) {
        tagPrefs.edit().putString(key, value).apply()
    }

    fun addTags(tags: Map<String, String>) {
        val editor = tagPrefs.edit()
        // One editor and one apply for the whole map; an empty map changes nothing.
        tags.forEach { (key, value) -> editor.putString(key, value) }
        editor.apply()
    }

    fun getSettings(): Map<String, Boolean> =
        settingPrefs.all.mapNotNull { (key, value) -> (value as? Boolean)?.let { key to it } }.toMap()

    fun setEnabled(key: String, enabled: Boolean) {
        settingPrefs.edit().putBoolean(key, enabled).apply()
    }

    fun isKorea(): Boolean = countryService.isKorea
}
