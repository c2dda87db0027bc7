/*
 * The episode handed from the series page to the episode player: its provider id, season and
 * episode numbers, title and the stream URL to play. The series travels beside it (progress is
 * stored by series id, season and episode number).
 */
package com.brariren.player

data class SeriesEpisodePlayback(
    val episodeId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String
)
