/*
 * Captures two MutableState holders and serves as a one-argument function that takes an
 * XtreamMovie. Each call forwards both holders in field order, then the movie, to
 * BrariRenAppCallbacks.onMyListMovieSelected.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// MyListScreen's onMovieSelected, run by BrariRenAppCallbacks.onMyListMovieSelected.
class MyListMovieSelectedCallback : Function1<Any?, Any?> {
    @JvmField val selectedMovie: MutableState<*>
    @JvmField val isMoviePlaying: MutableState<*>

    constructor(selectedMovie: MutableState<*>, isMoviePlaying: MutableState<*>) {
        this.selectedMovie = selectedMovie
        this.isMoviePlaying = isMoviePlaying
    }

    override fun invoke(movie: Any?): Any? {
        // The movie cast throws on null or a non-XtreamMovie value before the call is made, and
        // whatever the method returns is passed back to the caller unchanged.
        return BrariRenAppCallbacks.onMyListMovieSelected(this.selectedMovie, this.isMoviePlaying, movie as XtreamMovie)
    }

    companion object {
        @JvmStatic
        fun create(selectedMovie: MutableState<*>, isMoviePlaying: MutableState<*>): MyListMovieSelectedCallback {
            return MyListMovieSelectedCallback(selectedMovie, isMoviePlaying)
        }
    }
}
