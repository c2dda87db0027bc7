package com.brariren.player

/**
 * A VOD movie of the Xtream catalog.
 *
 * @property streamId    The stream's internal numeric id.
 * @property name        The movie's title.
 * @property categoryId  Id of the category it belongs to.
 * @property posterUrl   URL of the poster/cover.
 * @property rating      Rating in free form (e.g. "7.5").
 * @property year        Release year as a String.
 * @property extension   File extension (e.g. "mp4", "mkv", "avi").
 * @property streamUrl   Full playback URL.
 * @property isAdult     Whether the movie is marked as adult content.
 */
data class XtreamMovie(
    val streamId:    Int,
    val name:        String,
    val categoryId:  String,
    val posterUrl:   String,
    val rating:      String,
    val year:        String,
    val extension:   String,
    val streamUrl:   String,
    val isAdult:     Boolean = false
)
