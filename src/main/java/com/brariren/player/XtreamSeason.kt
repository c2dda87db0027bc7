package com.brariren.player

/**
 * A season of an Xtream series with its episodes grouped.
 *
 * @property seasonNumber  Season number (1, 2, 3…).
 * @property name          Display name (e.g. "Season 1").
 * @property episodes      The episodes of this season.
 */
data class XtreamSeason(
    val seasonNumber: Int,
    val name:         String,
    val episodes:     List<XtreamEpisode>
)
