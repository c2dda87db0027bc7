/*
 * Immutable episode record holding season and episode numbers, text metadata and a stream URL.
 */
package com.brariren.player

data class XtreamEpisode(
    val id: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val plot: String,
    val duration: String,
    val rating: String,
    val posterUrl: String,
    val extension: String,
    val streamUrl: String
)
