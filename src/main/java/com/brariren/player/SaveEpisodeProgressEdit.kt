/*
 * Saves one episode's playback position and marks that episode as its series' latest watched, all
 * within a single preferences edit. Each entry is an encoded string that is parsed, changed and
 * written back.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private class SaveEpisodeProgressEdit(
    private val seriesId: Int,
    private val seasonNumber: Int,
    private val episodeNumber: Int,
    private val positionMs: Long,
    private val durationMs: Long,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        val progress = PlaylistSettings.parseEpisodeProgress(preferences[PlaylistSettings.EPISODE_PROGRESS].orEmpty())
        // Negative values are clamped to zero, so -500 becomes 0; any earlier entry for this
        // episode key is replaced.
        progress[PlaylistSettings.episodeKey(seriesId, seasonNumber, episodeNumber)] = SavedPlaybackProgress(
            positionMs = positionMs.coerceAtLeast(0),
            durationMs = durationMs.coerceAtLeast(0),
        )
        preferences[PlaylistSettings.EPISODE_PROGRESS] = PlaylistSettings.encodeEpisodeProgress(progress)
        val seriesLastEpisode = PlaylistSettings.parseSeriesLastEpisode(preferences[PlaylistSettings.SERIES_LAST_EPISODE].orEmpty())
        // Overwrites the series' previous last-watched season and episode pair.
        seriesLastEpisode[seriesId] = seasonNumber to episodeNumber
        preferences[PlaylistSettings.SERIES_LAST_EPISODE] = PlaylistSettings.encodeSeriesLastEpisode(seriesLastEpisode)
    }
}
