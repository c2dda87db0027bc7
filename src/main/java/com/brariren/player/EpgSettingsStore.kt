/*
 * Persists EPG preferences, a list of external XMLTV source URLs and the latest update status in
 * one private SharedPreferences file. Each setter opens the file, writes one key and saves
 * asynchronously with apply. Numeric settings are clamped both when written and when read by get,
 * so stored values outside the range still come back within bounds. Sources are held as one
 * newline-joined string that externalXmlTvSources parses, and the add and remove operations
 * rewrite that string whole and return the new list. Status is free text, written directly or
 * through recordSuccessfulUpdate, and read back with a fallback.
 */
package com.brariren.player

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EpgSettingsStore {

    private const val PREFS_NAME = "brariren_epg_settings_v1"
    private const val KEY_PAST_DAYS = "past_days"
    private const val KEY_STORE_DESCRIPTION = "store_description"
    private const val KEY_UPDATE_ON_APP_START = "update_on_app_start"
    private const val KEY_UPDATE_ON_PLAYLIST_CHANGE = "update_on_playlist_change"
    private const val KEY_TIME_OFFSET_MINUTES = "time_offset_minutes"
    private const val KEY_EXTERNAL_XMLTV_SOURCES = "custom_xmltv_sources"
    private const val KEY_LATEST_STATUS = "latest_status"

    /**
     * Returns a snapshot of all scalar settings, so later setter calls do not change an
     * EpgSettings that was already returned.
     */
    fun get(context: Context): EpgSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The offset is clamped to ±720 and then truncated toward zero to a 30-minute step, so a
        // stored 745 reads as 720 and a stored -45 reads as -30.
        return EpgSettings(
            pastDays = prefs.getInt(KEY_PAST_DAYS, 7).coerceIn(0, 30),
            storeProgramDescription = prefs.getBoolean(KEY_STORE_DESCRIPTION, true),
            updateOnAppStart = prefs.getBoolean(KEY_UPDATE_ON_APP_START, false),
            updateOnPlaylistChange = prefs.getBoolean(KEY_UPDATE_ON_PLAYLIST_CHANGE, false),
            timeOffsetMinutes = prefs.getInt(KEY_TIME_OFFSET_MINUTES, 0).coerceIn(-720, 720).let { offset ->
                (offset / 30) * 30
            },
        )
    }

    /**
     * The default of 7 in get applies until this is first called.
     */
    fun setPastDays(context: Context, value: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PAST_DAYS, value.coerceIn(0, 30))
            .apply()
    }

    fun setStoreProgramDescription(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_STORE_DESCRIPTION, enabled)
            .apply()
    }

    fun setUpdateOnAppStart(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_UPDATE_ON_APP_START, enabled)
            .apply()
    }

    fun setUpdateOnPlaylistChange(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_UPDATE_ON_PLAYLIST_CHANGE, enabled)
            .apply()
    }

    /**
     * Integer division truncates toward zero, so 45 stores 30, -45 stores -30 and 1000 stores 720.
     */
    fun setTimeOffsetMinutes(context: Context, value: Int) {
        val bounded = value.coerceIn(-720, 720)
        val normalized = (bounded / 30) * 30
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_TIME_OFFSET_MINUTES, normalized)
            .apply()
    }

    /**
     * Lines are trimmed, blanks are dropped and exact duplicates are removed in first-seen order,
     * so "a\n a \n\nb" yields [a, b]. A missing key gives an empty list.
     */
    fun externalXmlTvSources(context: Context): List<String> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_EXTERNAL_XMLTV_SOURCES, "")
            .orEmpty()
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    /**
     * A blank url writes nothing and returns the current list. Otherwise the url is appended at
     * the end unless an identical entry already exists.
     */
    fun addExternalXmlTvSource(context: Context, url: String): List<String> {
        val clean = url.trim()
        if (clean.isBlank()) return externalXmlTvSources(context)

        val updated = (externalXmlTvSources(context) + clean).distinct()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EXTERNAL_XMLTV_SOURCES, updated.joinToString("\n"))
            .apply()
        return updated
    }

    fun removeExternalXmlTvSource(context: Context, url: String): List<String> {
        val clean = url.trim()
        val updated = externalXmlTvSources(context).filterNot { it == clean }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EXTERNAL_XMLTV_SOURCES, updated.joinToString("\n"))
            .apply()
        return updated
    }

    /**
     * Null and blank stored values both yield the fallback text, so setStatus with "" reads back
     * as no update recorded.
     */
    fun latestStatus(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LATEST_STATUS, null)
            ?.takeIf { it.isNotBlank() }
            ?: "No update recorded"
    }

    fun setStatus(context: Context, status: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LATEST_STATUS, status)
            .apply()
    }

    fun recordSuccessfulUpdate(context: Context, programCount: Int) {
        // Formats the current moment using the device's default locale and time zone.
        val timestamp = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date())
        setStatus(context, "Updated $timestamp • $programCount programs saved")
    }
}
