/*
 * Rows of the series page: one SeriesSeasonEntry per provider season, each holding its episodes in
 * provider order as SeriesEpisodeEntry rows. key is unique within the series ("season:episode"), so
 * it serves as the lazy-row key and as the selected-episode id.
 */
package com.brariren.player

data class SeriesSeasonEntry(
    val seasonNumber: Int,
    val name: String,
    val episodes: List<SeriesEpisodeEntry>
)

data class SeriesEpisodeEntry(
    val key: String,
    val episode: XtreamEpisode
)

/** Key of each episode row; EpisodeBrowseRow falls back to positional keys when this is null. */
internal val EpisodeKeyFunction: ((Int, SeriesEpisodeEntry) -> Any)? = { _, entry -> entry.key }
