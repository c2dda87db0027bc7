package com.brariren.player

/**
 * The detail sheet of a VOD movie.
 *
 * @property streamId   Numeric VOD id (same as [XtreamMovie.streamId]).
 * @property name       The movie's title.
 * @property plot       Synopsis/description.
 * @property genre      Genres (e.g. "Action, Thriller").
 * @property releaseDate Release date in free form (e.g. "2023-05-01").
 * @property rating     Rating (same as [XtreamMovie.rating]).
 * @property duration   Duration in free form (e.g. "2h 15m").
 * @property posterUrl  URL of the poster.
 * @property backdropUrl URL of the backdrop/fanart.
 * @property streamUrl  Full playback URL.
 */
data class XtreamMovieInfo(
    val streamId:    Int,
    val name:        String,
    val plot:        String,
    val genre:       String,
    val releaseDate: String,
    val rating:      String,
    val duration:    String,
    val posterUrl:   String,
    val backdropUrl: String,
    val streamUrl:   String
)
