/*
 * Captures a MutableState, a FocusRequester and three more MutableState holders in a no-argument
 * function object. Its invoke passes all five in field order to
 * BrariRenAppCallbacks.onMoviesShowNavigationRail and returns its result, so the target always
 * receives the exact FocusRequester instance given to create or the constructor.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class MoviesShowNavigationRailCallback(
    rootRailHasFocus: MutableState<*>,
    railFocusRequester: FocusRequester,
    contentRailHidden: MutableState<*>,
    movieRestorePosterOnRequest: MutableState<*>,
    rootFocusRequestId: MutableState<*>
) : () -> Any? {
    @JvmField val rootRailHasFocus: MutableState<*> = rootRailHasFocus
    /**
     * The field stores a reference to the FocusRequester passed in. Focus requests made through it
     * therefore act on whatever composable that requester is attached to.
     */
    @JvmField val railFocusRequester: FocusRequester = railFocusRequester
    @JvmField val contentRailHidden: MutableState<*> = contentRailHidden
    @JvmField val movieRestorePosterOnRequest: MutableState<*> = movieRestorePosterOnRequest
    @JvmField val rootFocusRequestId: MutableState<*> = rootFocusRequestId

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onMoviesShowNavigationRail(rootRailHasFocus, railFocusRequester, contentRailHidden, movieRestorePosterOnRequest, rootFocusRequestId)
    }

    companion object {
        @JvmStatic
        fun create(
            rootRailHasFocus: MutableState<*>,
            railFocusRequester: FocusRequester,
            contentRailHidden: MutableState<*>,
            movieRestorePosterOnRequest: MutableState<*>,
            rootFocusRequestId: MutableState<*>
        ): MoviesShowNavigationRailCallback {
            return MoviesShowNavigationRailCallback(rootRailHasFocus, railFocusRequester, contentRailHidden, movieRestorePosterOnRequest, rootFocusRequestId)
        }
    }
}
