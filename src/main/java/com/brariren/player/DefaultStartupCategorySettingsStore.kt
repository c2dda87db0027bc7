/*
 * Saves the chosen startup category under its enum name in private preferences and reads it back,
 * with LIVE_TV as the fallback.
 */
package com.brariren.player

import android.content.Context

object DefaultStartupCategorySettingsStore {
    fun get(context: Context): DefaultStartupCategory {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_CATEGORY, null)
        // A missing or blank value gives null, and an unknown name makes valueOf throw, which
        // runCatching turns into null; either way the elvis returns LIVE_TV, so a stored "SPORTS"
        // reads as LIVE_TV.
        return runCatching {
            if (saved.isNullOrBlank()) null else DefaultStartupCategory.valueOf(saved)
        }.getOrNull() ?: DefaultStartupCategory.LIVE_TV
    }

    fun save(context: Context, category: DefaultStartupCategory) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CATEGORY, category.name)
            .apply()
    }

    private const val PREFS = "brariren_default_startup_category"
    private const val KEY_CATEGORY = "category"
}
