/*
 * Holds TV show preview details; every text field defaults to empty and seasonCount to zero.
 */
package com.brariren.player

internal data class TvShowPreviewInfo(
    val backdropUrl: String = "",
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    val parentalGuidance: String = "",
    val releaseDate: String = "",
    val cast: String = "",
    val director: String = "",
    val seasonCount: Int = 0,
)
