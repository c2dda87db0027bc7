/*
 * Forgets one episode's saved progress and, if the series' last-episode pointer names that
 * episode, drops the pointer too.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearEpisodeProgress(seriesId: Int, season: Int, episode: Int) {
    val progress = PlaylistSettings.parseEpisodeProgress(this[PlaylistSettings.EPISODE_PROGRESS].orEmpty())
    progress.remove(PlaylistSettings.episodeKey(seriesId, season, episode))
    this[PlaylistSettings.EPISODE_PROGRESS] = PlaylistSettings.encodeEpisodeProgress(progress)

    val lastEpisodes = PlaylistSettings.parseSeriesLastEpisode(
        this[PlaylistSettings.SERIES_LAST_EPISODE].orEmpty(),
    )
    // Pair equality means a pointer at (2, 5) survives clearing (2, 4), and the pointer list is
    // rewritten only when it matches.
    if (lastEpisodes[seriesId] == (season to episode)) {
        lastEpisodes.remove(seriesId)
        this[PlaylistSettings.SERIES_LAST_EPISODE] = PlaylistSettings.encodeSeriesLastEpisode(lastEpisodes)
    }
}
