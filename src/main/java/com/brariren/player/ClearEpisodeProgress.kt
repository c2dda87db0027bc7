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
