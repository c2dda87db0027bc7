/*
 * Stores the poster-only browse flag in private SharedPreferences. It reads as enabled until
 * something is saved, and save writes asynchronously through apply().
 */
package com.brariren.player

import android.content.Context

object PosterOnlyBrowseSettingsStore {
    private const val PREFS = "brariren_poster_only_browse"
    private const val KEY_ENABLED = "enabled"

    fun get(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
