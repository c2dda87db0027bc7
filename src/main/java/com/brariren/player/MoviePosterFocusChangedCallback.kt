/*
 * Packages four MutableState holders as a one-argument function object that receives an
 * XtreamMovie?. Its invoke passes the four holders and then the movie to
 * BrariRenAppCallbacks.onMoviePosterFocusChanged and returns its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MoviePosterFocusChangedCallback(
    selectedMovie: MutableState<*>,
    selectedMovieFocusId: MutableState<*>,
    selectedMovieInfo: MutableState<*>,
    movieBrowseFocusTarget: MutableState<*>
) : (Any?) -> Any? {
    @JvmField val selectedMovie: MutableState<*> = selectedMovie
    @JvmField val selectedMovieFocusId: MutableState<*> = selectedMovieFocusId
    @JvmField val selectedMovieInfo: MutableState<*> = selectedMovieInfo
    @JvmField val movieBrowseFocusTarget: MutableState<*> = movieBrowseFocusTarget

    override fun invoke(movie: Any?): Any? {
        // A null argument reaches the target as a null movie, while any non-null value that is not
        // an XtreamMovie fails the cast with ClassCastException.
        return BrariRenAppCallbacks.onMoviePosterFocusChanged(selectedMovie, selectedMovieFocusId, selectedMovieInfo, movieBrowseFocusTarget, movie as XtreamMovie?)
    }

    companion object {
        @JvmStatic
        fun create(
            selectedMovie: MutableState<*>,
            selectedMovieFocusId: MutableState<*>,
            selectedMovieInfo: MutableState<*>,
            movieBrowseFocusTarget: MutableState<*>
        ): MoviePosterFocusChangedCallback {
            return MoviePosterFocusChangedCallback(selectedMovie, selectedMovieFocusId, selectedMovieInfo, movieBrowseFocusTarget)
        }
    }
}
