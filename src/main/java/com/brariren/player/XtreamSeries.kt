package com.brariren.player

/**
 * A TV series of the Xtream catalog.
 *
 * @property seriesId    The series' numeric id.
 * @property name        The series' title.
 * @property categoryId  Id of the category it belongs to.
 * @property posterUrl   URL of the poster/cover.
 * @property rating      Rating in free form.
 * @property year        First year as a String.
 * @property isAdult     Whether the series is marked as adult content.
 */
data class XtreamSeries(
    val seriesId:   Int,
    val name:       String,
    val categoryId: String,
    val posterUrl:  String,
    val rating:     String,
    val year:       String,
    val isAdult:    Boolean = false
)
