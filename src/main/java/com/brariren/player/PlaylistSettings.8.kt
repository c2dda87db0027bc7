/*
 * Keeps resume positions for movies and TV episodes, plus a recent-movies list, in the playlist
 * preferences DataStore, with each collection stored as one serialized string preference. Every
 * writer runs inside a single edit transaction. It reads the current string, parses it into a map,
 * changes the map and writes it back, so the read and the write happen together. Episode entries
 * are keyed by series, season and episode. A second per-series map remembers the last saved
 * episode, which getSeriesResumeProgress tries first before falling back to the highest saved
 * episode. Readers take one snapshot through data.first().
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

object PlaylistSettings {
    /**
     * EPISODE_PROGRESS holds every episode's progress in one string, and SERIES_LAST_EPISODE maps
     * a series id to its last saved season and episode pair.
     */
    private val EPISODE_PROGRESS = PreferencesKeys.stringKey("episode_playback_progress")
    private val SERIES_LAST_EPISODE = PreferencesKeys.stringKey("series_last_episode")

    /**
     * Removes only this movie's progress entry and leaves the recent-movies list alone; an unknown
     * id still rewrites the unchanged map.
     */
    suspend fun clearMovieProgress(context: Context, movieId: Int) {
        context.playlistDataStore.edit { preferences ->
            val key = movieId.toString()
            val progress = parseProgressMap(preferences[MOVIE_PROGRESS].orEmpty())
            progress.remove(key)
            preferences[MOVIE_PROGRESS] = serializeProgressMap(progress)
        }
    }

    suspend fun markMovieCompleted(context: Context, movieId: Int): List<Int> {
        var updatedRecentIds: List<Int> = emptyList()
        context.playlistDataStore.edit { preferences ->
            val key = movieId.toString()
            val progress = parseProgressMap(preferences[MOVIE_PROGRESS].orEmpty())
            // With no saved entry the duration falls back to 0, so the movie is stored as position
            // 0 of duration 0.
            val durationMs = progress[key]?.durationMs ?: 0L
            progress[key] = SavedPlaybackProgress(positionMs = durationMs, durationMs = durationMs)
            preferences[MOVIE_PROGRESS] = serializeProgressMap(progress)

            val recentInput = preferences[RECENT_MOVIE_IDS].orEmpty()
            // Tokens that are not numbers or are not positive are dropped, so an empty string
            // gives an empty list; for example "5,abc,-2,9" with movieId 9 becomes [5,9], then
            // [5], then "9,5".
            val recentIds = recentInput.split(',').mapNotNull(String::toIntOrNull).filter { it > 0 }.toMutableList()
            recentIds.removeAll { it == movieId }
            recentIds.add(0, movieId)
            val finalRecent = recentIds.toList()
            preferences[RECENT_MOVIE_IDS] = finalRecent.joinToString(",")
            // The list is captured in a variable because the edit lambda cannot return it; edit
            // finishes before the return below reads it.
            updatedRecentIds = finalRecent
        }
        return updatedRecentIds
    }

    suspend fun getEpisodeProgress(context: Context, seriesId: Int, seasonNumber: Int, episodeNumber: Int): SavedPlaybackProgress? {
        val preferences = context.playlistDataStore.data.first()
        val key = episodeKey(seriesId, seasonNumber, episodeNumber)
        // Returns null when no progress was saved for this exact episode.
        return parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty())[key]
    }

    suspend fun saveEpisodeProgress(
        context: Context,
        seriesId: Int,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long
    ) {
        val resumeTarget = positionMs
        // Positions under 30 seconds are not worth resuming
        if (resumeTarget < 30_000L) return

        context.playlistDataStore.edit { preferences ->
            val key = episodeKey(seriesId, seasonNumber, episodeNumber)
            val progress = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty()).toMutableMap()
            progress[key] = SavedPlaybackProgress(positionMs, durationMs)
            preferences[EPISODE_PROGRESS] = serializeEpisodeProgress(progress)

            val lastEpisode = parseSeriesLastEpisode(preferences[SERIES_LAST_EPISODE].orEmpty()).toMutableMap()
            // This is updated on every accepted save, so resuming follows the most recently saved
            // episode even if it is earlier in the series.
            lastEpisode[seriesId] = seasonNumber to episodeNumber
            preferences[SERIES_LAST_EPISODE] = serializeSeriesLastEpisode(lastEpisode)
        }
    }

    suspend fun getSeriesResumeProgress(context: Context, seriesId: Int): SavedSeriesResumeProgress? {
        val preferences = context.playlistDataStore.data.first()
        val progressMap = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty())
        val lastEpisodeMap = parseSeriesLastEpisode(preferences[SERIES_LAST_EPISODE].orEmpty())

        val lastEpisode = lastEpisodeMap[seriesId]
        val candidateKeyFromLast = lastEpisode?.let { episodeKey(seriesId, it.first, it.second) }
        var seasonNumber = lastEpisode?.first
        var episodeNumber = lastEpisode?.second
        var positionMs: Long?
        var durationMs: Long?

        positionMs = candidateKeyFromLast?.let { progressMap[it] }?.positionMs
        durationMs = candidateKeyFromLast?.let { progressMap[it] }?.durationMs

        // This also covers a remembered episode whose progress was removed, because
        // clearEpisodeProgress does not touch SERIES_LAST_EPISODE.
        if (positionMs == null || durationMs == null) {
            // No progress for the remembered episode: fall back to the latest saved episode of the series
            val prefix = "$seriesId-"
            val fallbackCandidates = progressMap.mapNotNull { (key, value) ->
                if (!key.startsWith(prefix)) return@mapNotNull null
                val parts = key.split("-")
                // Only keys that split into exactly three parts are used; a key holding a negative
                // number splits into more parts and is skipped.
                if (parts.size != 3) return@mapNotNull null
                val season = parts[1].toIntOrNull() ?: return@mapNotNull null
                val episode = parts[2].toIntOrNull() ?: return@mapNotNull null
                Triple(season, episode, value)
            }

            // Season is compared first and then episode, so (2,1) beats (1,10).
            val best = fallbackCandidates.maxWithOrNull(
                compareBy<Triple<Int, Int, SavedPlaybackProgress>> { it.first }.thenBy { it.second }
            )

            seasonNumber = best?.first
            episodeNumber = best?.second
            positionMs = best?.third?.positionMs
            durationMs = best?.third?.durationMs
        }

        // The result is null when neither the remembered episode nor any fallback entry has
        // progress.
        if (positionMs == null || durationMs == null) return null
        if (seasonNumber == null || episodeNumber == null) return null

        return SavedSeriesResumeProgress(
            seriesId = seriesId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            positionMs = positionMs,
            durationMs = durationMs
        )
    }

    suspend fun clearEpisodeProgress(context: Context, seriesId: Int, seasonNumber: Int, episodeNumber: Int) {
        context.playlistDataStore.edit { preferences ->
            val key = episodeKey(seriesId, seasonNumber, episodeNumber)
            val progress = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty()).toMutableMap()
            progress.remove(key)
            preferences[EPISODE_PROGRESS] = serializeEpisodeProgress(progress)
        }
    }

    suspend fun clearSeriesProgress(context: Context, seriesId: Int) {
        context.playlistDataStore.edit { preferences ->
            val prefix = "$seriesId-"
            val progress = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty()).toMutableMap()
            // Clears the series' progress entries; the hyphen prefix keeps other series whose ids
            // share leading digits.
            progress.keys.removeAll { it.startsWith(prefix) }
            preferences[EPISODE_PROGRESS] = serializeEpisodeProgress(progress)

            val lastEpisode = parseSeriesLastEpisode(preferences[SERIES_LAST_EPISODE].orEmpty()).toMutableMap()
            lastEpisode.remove(seriesId)
            preferences[SERIES_LAST_EPISODE] = serializeSeriesLastEpisode(lastEpisode)
        }
    }

    /**
     * Drops the whole recent-movies list and all movie progress, but leaves episode data
     * untouched.
     */
    suspend fun clearMoviesHistory(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(RECENT_MOVIE_IDS)
            preferences.remove(MOVIE_PROGRESS)
        }
    }

    suspend fun clearTvShowsHistory(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(EPISODE_PROGRESS)
            preferences.remove(SERIES_LAST_EPISODE)
        }
    }

    /**
     * Movie and episode progress are removed, while RECENT_MOVIE_IDS is kept.
     */
    suspend fun clearContinueWatchingHistory(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(MOVIE_PROGRESS)
            preferences.remove(EPISODE_PROGRESS)
            preferences.remove(SERIES_LAST_EPISODE)
        }
    }

    suspend fun exportAllStringPreferences(context: Context): Map<String, String> {
        val preferences = context.playlistDataStore.data.first()
        return preferences.asMap()
            .mapNotNull { (key, value) ->
                val stringValue = value as? String ?: return@mapNotNull null
                key.name to stringValue
            }
            .toMap()
    }

    suspend fun importAllStringPreferences(context: Context, values: Map<String, String>) {
        // All values are written in one transaction, overwriting entries of the same name and
        // leaving keys absent from the map in place.
        context.playlistDataStore.edit { preferences ->
            values.forEach { (name, value) ->
                preferences[PreferencesKeys.stringKey(name)] = value
            }
        }
    }

}
