/*
 * Holds three MutableState references as a no-argument function object. Each invoke passes them in
 * field order to BrariRenAppCallbacks.onMoviePosterViewOpened and returns its result. The
 * create factory uses the same parameter order as the constructor, so swapping arguments at a call
 * site changes which holder lands in which slot of the target.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MoviePosterViewOpenedCallback(
    movieBrowseFocusTarget: MutableState<*>,
    movieRestorePosterOnRequest: MutableState<*>,
    rootRailHasFocus: MutableState<*>
) : () -> Any? {
    @JvmField val movieBrowseFocusTarget: MutableState<*> = movieBrowseFocusTarget
    @JvmField val movieRestorePosterOnRequest: MutableState<*> = movieRestorePosterOnRequest
    @JvmField val rootRailHasFocus: MutableState<*> = rootRailHasFocus

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onMoviePosterViewOpened(movieBrowseFocusTarget, movieRestorePosterOnRequest, rootRailHasFocus)
    }

    companion object {
        @JvmStatic
        fun create(
            movieBrowseFocusTarget: MutableState<*>,
            movieRestorePosterOnRequest: MutableState<*>,
            rootRailHasFocus: MutableState<*>
        ): MoviePosterViewOpenedCallback {
            return MoviePosterViewOpenedCallback(movieBrowseFocusTarget, movieRestorePosterOnRequest, rootRailHasFocus)
        }
    }
}
