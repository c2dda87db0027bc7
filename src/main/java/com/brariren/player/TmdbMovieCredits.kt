/*
 * Immutable credits record: a list of TmdbCastMember entries plus one director string.
 */
package com.brariren.player

data class TmdbMovieCredits(
    val cast: List<TmdbCastMember>,
    val director: String
)
