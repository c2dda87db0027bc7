/*
 * Records how far an episode has been played by passing its season and episode numbers to
 * PlaylistSettings with the position and duration, keyed by series ID.
 */
package com.brariren.player

import android.content.Context

internal suspend fun saveEpisodeProgress(
    context: Context,
    seriesId: Int,
    episode: SeriesEpisodePlayback,
    positionMs: Long,
    durationMs: Long
) {
    PlaylistSettings.saveEpisodeProgress(
        context = context,
        seriesId = seriesId,
        seasonNumber = episode.seasonNumber,
        episodeNumber = episode.episodeNumber,
        positionMs = positionMs,
        durationMs = durationMs
    )
}
