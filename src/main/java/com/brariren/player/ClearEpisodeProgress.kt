/*
 * Removes saved playback progress for one episode, identified by series ID plus the episode's
 * season and episode numbers, through PlaylistSettings.
 */
package com.brariren.player

import android.content.Context

private suspend fun clearEpisodeProgress(
    context: Context,
    seriesId: Int,
    episode: SeriesEpisodePlayback
) {
    PlaylistSettings.clearEpisodeProgress(
        context = context,
        seriesId = seriesId,
        seasonNumber = episode.seasonNumber,
        episodeNumber = episode.episodeNumber
    )
}

/*
 * Deletes the saved progress of one episode, keyed by series id, season number and episode number;
 * any exception from the store reaches the caller.
 */
data class ClearEpisodeProgress(
    private val context: Context,
    private val seriesId: Int,
    private val episode: SeriesEpisodePlayback
) {
    suspend operator fun invoke(): Unit {
        PlaylistSettings.clearEpisodeProgress(
            context,
            seriesId,
            episode.seasonNumber,
            episode.episodeNumber
        )
    }
}
