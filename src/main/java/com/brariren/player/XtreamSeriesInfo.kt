/*
 * Immutable metadata for one series and its seasons; the IMDb and TVDb ids and the fanart and TMDB
 * cover URLs are optional constructor arguments.
 */
package com.brariren.player

data class XtreamSeriesInfo(
    val seriesId: Int,
    val name: String,
    val plot: String,
    val genre: String,
    val releaseDate: String,
    val rating: String,
    val posterUrl: String,
    val backdropUrl: String,
    val seasons: List<XtreamSeason>,
    val imdbId: String = "",
    val tvdbId: String = "",
    val fanartUrl: String = "",
    val tmdbCoverUrl: String = ""
)
