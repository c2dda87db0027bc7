/*
 * Wraps six MutableState holders into a one-argument function object. Each invoke casts its
 * argument to String? and forwards it, after the six holders in field order, to
 * BrariRenAppCallbacks.onMovieCategoryChanged. It returns that function's result unchanged. The
 * create factory and the constructor take the same arguments in the same order, and an instance
 * holds no other state.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MovieCategoryChangedCallback(
    selectedMovieCategoryId: MutableState<*>,
    selectedMovieFocusId: MutableState<*>,
    selectedMovie: MutableState<*>,
    selectedMovieInfo: MutableState<*>,
    movieBrowseFocusTarget: MutableState<*>,
    movieRestorePosterOnRequest: MutableState<*>
) : (Any?) -> Any? {
    @JvmField val selectedMovieCategoryId: MutableState<*> = selectedMovieCategoryId
    @JvmField val selectedMovieFocusId: MutableState<*> = selectedMovieFocusId
    @JvmField val selectedMovie: MutableState<*> = selectedMovie
    @JvmField val selectedMovieInfo: MutableState<*> = selectedMovieInfo
    @JvmField val movieBrowseFocusTarget: MutableState<*> = movieBrowseFocusTarget
    @JvmField val movieRestorePosterOnRequest: MutableState<*> = movieRestorePosterOnRequest

    override fun invoke(categoryId: Any?): Any? {
        // A null argument passes through as null, but a non-null argument that is not a String
        // throws ClassCastException before the target runs.
        return BrariRenAppCallbacks.onMovieCategoryChanged(selectedMovieCategoryId, selectedMovieFocusId, selectedMovie, selectedMovieInfo, movieBrowseFocusTarget, movieRestorePosterOnRequest, categoryId as String?)
    }

    companion object {
        @JvmStatic
        fun create(
            selectedMovieCategoryId: MutableState<*>,
            selectedMovieFocusId: MutableState<*>,
            selectedMovie: MutableState<*>,
            selectedMovieInfo: MutableState<*>,
            movieBrowseFocusTarget: MutableState<*>,
            movieRestorePosterOnRequest: MutableState<*>
        ): MovieCategoryChangedCallback {
            return MovieCategoryChangedCallback(selectedMovieCategoryId, selectedMovieFocusId, selectedMovie, selectedMovieInfo, movieBrowseFocusTarget, movieRestorePosterOnRequest)
        }
    }
}
