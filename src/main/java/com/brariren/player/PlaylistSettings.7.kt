/*
 * Stores viewing state in a Preferences DataStore as delimited strings: hidden live channel keys
 * separated by newlines, recently watched movie and series ids separated by commas with the newest
 * first, and saved movie playback positions. Each mutating method reads, parses, changes and
 * re-serializes its value inside a single edit transaction, so concurrent writers cannot
 * interleave, and then returns what it wrote. Readers take one snapshot of the data. The top-level
 * helpers do the list and string work without touching storage.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class PlaylistSettings {

    /**
     * Drops every entry equal to channelKey and any blank entries. A missing preference splits to
     * a single blank entry, so it yields an empty list and writes "". For example, "a\nb" unhiding
     * "a" stores "b".
     */
    suspend fun unhideLiveChannelKey(context: Context, channelKey: String): List<String> {
        // This is assigned inside the edit transform and returned only after edit finishes, so the
        // caller gets the value that was actually committed.
        var hiddenUpdated = emptyList<String>()
        context.playlistDataStore.edit { prefs ->
            hiddenUpdated = prefs[HIDDEN_LIVE_CHANNEL_KEYS].orEmpty()
                .split('\n')
                .filter { it.isNotBlank() && it != channelKey }
            prefs[HIDDEN_LIVE_CHANNEL_KEYS] = hiddenUpdated.joinToString(separator = "\n")
        }
        return hiddenUpdated
    }

    suspend fun clearLiveTvHistory(context: Context) {
        // Stores the literal "[]" instead of removing the key, so the key stays present.
        context.playlistDataStore.edit { it[RECENTLY_WATCHED_LIVE_KEYS] = "[]" }
    }

    suspend fun getRecentMovieIds(context: Context): List<Int> {
        // first() reads a single snapshot and does not keep observing later changes.
        val raw = context.playlistDataStore.data.first()[RECENT_MOVIE_IDS].orEmpty()
        return parseRecentIds(raw)
    }

    suspend fun recordRecentMovieId(context: Context, movieId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = prependRecentId(parseRecentIds(prefs[RECENT_MOVIE_IDS].orEmpty()), movieId, Constants.RECENTLY_WATCHED_UI_COUNT)
            prefs[RECENT_MOVIE_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun removeRecentMovieId(context: Context, movieId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = removeRecentId(parseRecentIds(prefs[RECENT_MOVIE_IDS].orEmpty()), movieId)
            prefs[RECENT_MOVIE_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun getRecentSeriesIds(context: Context): List<Int> {
        val raw = context.playlistDataStore.data.first()[RECENT_SERIES_IDS].orEmpty()
        return parseRecentIds(raw)
    }

    suspend fun recordRecentSeriesId(context: Context, seriesId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = prependRecentId(parseRecentIds(prefs[RECENT_SERIES_IDS].orEmpty()), seriesId, Constants.RECENTLY_WATCHED_UI_COUNT)
            prefs[RECENT_SERIES_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun removeRecentSeriesId(context: Context, seriesId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = removeRecentId(parseRecentIds(prefs[RECENT_SERIES_IDS].orEmpty()), seriesId)
            prefs[RECENT_SERIES_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun getMovieProgress(context: Context, movieId: Int): SavedPlaybackProgress? =
        parseMovieProgress(context.playlistDataStore.data.first()[MOVIE_PROGRESS].orEmpty())[movieId]

    suspend fun getAllMovieProgress(context: Context): Map<Int, SavedPlaybackProgress> =
        parseMovieProgress(context.playlistDataStore.data.first()[MOVIE_PROGRESS].orEmpty())

    /**
     * Saves the current playback position for [movieId].
     * Positions under 30 seconds are not saved.
     */
    suspend fun saveMovieProgress(
        context: Context,
        movieId: Int,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Returns before opening a transaction, so any progress already saved for this movie stays
        // unchanged.
        if (positionMs < 30_000L) return
        context.playlistDataStore.edit { prefs ->
            val current = parseMovieProgress(prefs[MOVIE_PROGRESS].orEmpty()).toMutableMap()
            // Zero or negative durations are stored as 0, so -1 becomes 0.
            val watchDurationMs: Long = durationMs.takeIf { it > 0 } ?: 0L
            current[movieId] = SavedPlaybackProgress(
                positionMs = positionMs,
                durationMs = watchDurationMs,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
            // The whole map is rewritten on every save, not just this movie's entry.
            prefs[MOVIE_PROGRESS] = buildMovieProgressString(current)
        }
    }

    companion object {
        /**
         * These strings are the stored key names. Renaming one leaves existing saved values
         * unread.
         */
        val RECENT_MOVIE_IDS = stringPreferencesKey("recent_movie_ids")
        val RECENT_SERIES_IDS = stringPreferencesKey("recent_series_ids")
        val MOVIE_PROGRESS = stringPreferencesKey("movie_playback_progress")
    }
}

/**
 * Moves id to the front and removes all of its older copies, then truncates. For example, [3,5,7]
 * with id 5 and maxSize 3 gives [5,3,7], and with id 9 it gives [9,3,5]. A maxSize of 0 gives an
 * empty list.
 */
internal fun prependRecentId(current: List<Int>, id: Int, maxSize: Int): List<Int> {
    val updated = buildList {
        add(id)
        addAll(current.filterNot { it == id })
    }
    return updated.take(maxSize)
}

/**
 * Removes every occurrence of id. If id is absent, the result equals current.
 */
internal fun removeRecentId(current: List<Int>, id: Int): List<Int> = current.filterNot { it == id }

/**
 * Each entry becomes "id:position:duration:updatedAt", joined by commas in the map's iteration
 * order. For example, 12 mapped to (45000, 0, t) becomes "12:45000:0:t".
 */
internal fun buildMovieProgressString(map: Map<Int, SavedPlaybackProgress>): String =
    map.entries.joinToString(",") { (id, p) ->
        "$id:${p.positionMs}:${p.durationMs}:${p.updatedAtEpochMs}"
    }
