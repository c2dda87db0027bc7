/*
 * The episode handed from the series page to the episode player: which series, season and episode
 * it is, its title and the stream URL to play. Progress is stored by series id, season and episode
 * number, so those three identify it.
 */
package com.brariren.player

data class SeriesEpisodePlayback(
    val seriesId: Int,
    val seriesName: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String
)
