/*
 * Stores the OtherSettings flags and a short search history in one private preferences file. The
 * history is a single string of queries joined by a control character. getSearchHistory splits and
 * tidies that string, recordSearch puts a new query at the front and writes the result, and
 * clearSearchHistory deletes the key.
 */
package com.brariren.player

import android.content.Context

object OtherSettingsStore {
    private const val PREFS = "brariren_other_settings_v1"
    private const val MAX_SEARCH_HISTORY = 10
    /**
     * recordSearch turns this character into a space, so one query can never split into two
     * entries.
     */
    private const val HISTORY_SEPARATOR = "\u001F"

    fun get(context: Context): OtherSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return OtherSettings(
            showSearchHistory = prefs.getBoolean("show_search_history", true),
            showFavoriteChannelsFirst = prefs.getBoolean("show_favorite_channels_first", true),
            stayOnSearchScreenWhenSwitchingChannels = prefs.getBoolean(
                "stay_on_search_screen",
                false
            )
        )
    }

    fun save(context: Context, settings: OtherSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("show_search_history", settings.showSearchHistory)
            .putBoolean("show_favorite_channels_first", settings.showFavoriteChannelsFirst)
            .putBoolean(
                "stay_on_search_screen",
                settings.stayOnSearchScreenWhenSwitchingChannels
            )
            .apply()
    }

    /**
     * An empty stored string splits to one blank item, which the filter removes. Exact duplicates
     * are removed and the result is capped at ten entries.
     */
    fun getSearchHistory(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("search_history", "")
            .orEmpty()
            .split(HISTORY_SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(MAX_SEARCH_HISTORY)

    fun recordSearch(context: Context, query: String): List<String> {
        val clean = query
            .replace(HISTORY_SEPARATOR, " ")
            .trim()
        // Blank input leaves storage untouched and returns the current history.
        if (clean.isBlank()) return getSearchHistory(context)

        // Old entries are removed ignoring case: recording "news" into [a, News] gives [news, a].
        val updated = listOf(clean) + getSearchHistory(context).filterNot {
            it.equals(clean, ignoreCase = true)
        }
        // With ten entries stored, a new query pushes the oldest one off the end.
        val capped = updated.take(MAX_SEARCH_HISTORY)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("search_history", capped.joinToString(HISTORY_SEPARATOR))
            .apply()
        return capped
    }

    fun clearSearchHistory(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("search_history")
            .apply()
    }
}
