/*
 * Clears all saved episode progress for one series, along with its last-episode pointer.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearSeriesProgress(seriesId: Int) {
    val progress = PlaylistSettings.parseEpisodeProgress(this[PlaylistSettings.EPISODE_PROGRESS].orEmpty())
    // The dash keeps series 1 from matching keys that start with 12.
    val prefix = "$seriesId-"
    // filter copies the matching keys before removal, so the map is not changed while it is being
    // iterated.
    progress.keys
        .filter { it.startsWith(prefix) }
        .forEach { progress.remove(it) }
    this[PlaylistSettings.EPISODE_PROGRESS] = PlaylistSettings.encodeEpisodeProgress(progress)

    val lastEpisodes = PlaylistSettings.parseSeriesLastEpisode(
        this[PlaylistSettings.SERIES_LAST_EPISODE].orEmpty(),
    )
    if (lastEpisodes.remove(seriesId) != null) {
        this[PlaylistSettings.SERIES_LAST_EPISODE] = PlaylistSettings.encodeSeriesLastEpisode(lastEpisodes)
    }
}
