/*
 * Clears the saved watch progress of one series episode, keyed by series id and the episode's
 * season and episode numbers.
 */
package com.brariren.player

import android.content.Context

internal suspend fun clearSeriesEpisodeProgress(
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
