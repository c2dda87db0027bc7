/*
 * Deletes the saved progress of one episode, keyed by series id, season number and episode number;
 * any exception from the store reaches the caller.
 */
package com.brariren.player

import android.content.Context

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
