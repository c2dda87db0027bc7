/*
 * Bundles a CoroutineScope, five MutableState holders, a Context and two more holders into a
 * two-argument function object. Its invoke casts the arguments to XtreamMovie? and Boolean. It
 * then passes the nine stored values in field order, followed by those two arguments, to
 * BrariRenAppCallbacks.playMovie and returns its result.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PlayMovieCallback(
    scope: CoroutineScope,
    selectedMovie: MutableState<*>,
    selectedMovieFocusId: MutableState<*>,
    selectedMovieInfo: MutableState<*>,
    isMoviePlaying: MutableState<*>,
    navigationOwners: MutableState<*>,
    context: Context,
    recentMovieIds: MutableState<*>,
    selectedMovieFromRestrictedCategory: MutableState<*>
) : (Any?, Any?) -> Any? {
    /**
     * The scope is stored by reference, and coroutines started in it are cancelled when that scope
     * is cancelled.
     */
    @JvmField val scope: CoroutineScope = scope
    @JvmField val selectedMovie: MutableState<*> = selectedMovie
    @JvmField val selectedMovieFocusId: MutableState<*> = selectedMovieFocusId
    @JvmField val selectedMovieInfo: MutableState<*> = selectedMovieInfo
    @JvmField val isMoviePlaying: MutableState<*> = isMoviePlaying
    @JvmField val navigationOwners: MutableState<*> = navigationOwners
    /**
     * The Context stays reachable for as long as this object is, so an instance kept past its
     * owner's lifetime also keeps that Context alive.
     */
    @JvmField val context: Context = context
    @JvmField val recentMovieIds: MutableState<*> = recentMovieIds
    @JvmField val selectedMovieFromRestrictedCategory: MutableState<*> = selectedMovieFromRestrictedCategory

    override fun invoke(movie: Any?, fromRestrictedCategory: Any?): Any? {
        // A null or non-Boolean second argument throws before the target runs, while a null movie
        // is passed on as null.
        return BrariRenAppCallbacks.playMovie(scope, selectedMovie, selectedMovieFocusId, selectedMovieInfo, isMoviePlaying, navigationOwners, context, recentMovieIds, selectedMovieFromRestrictedCategory, movie as XtreamMovie?, fromRestrictedCategory as Boolean)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            selectedMovie: MutableState<*>,
            selectedMovieFocusId: MutableState<*>,
            selectedMovieInfo: MutableState<*>,
            isMoviePlaying: MutableState<*>,
            navigationOwners: MutableState<*>,
            context: Context,
            recentMovieIds: MutableState<*>,
            selectedMovieFromRestrictedCategory: MutableState<*>
        ): PlayMovieCallback {
            return PlayMovieCallback(scope, selectedMovie, selectedMovieFocusId, selectedMovieInfo, isMoviePlaying, navigationOwners, context, recentMovieIds, selectedMovieFromRestrictedCategory)
        }
    }
}
