/*
 * Captures a MutableState, a FocusRequester and three more MutableState holders in a no-argument
 * function object. Its invoke passes all five in field order to
 * BrariRenAppCallbacks.onMoviesShowNavigationRail and returns its result, so the target always receives the exact FocusRequester instance given to
 * create or the constructor.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class MoviesShowNavigationRailCallback(
    mutableState: MutableState<*>,
    focusRequester: FocusRequester,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>
) : () -> Any? {
    @JvmField val `f$0`: MutableState<*> = mutableState
    /**
     * The field stores a reference to the FocusRequester passed in. Focus requests made through it
     * therefore act on whatever composable that requester is attached to.
     */
    @JvmField val `f$1`: FocusRequester = focusRequester
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onMoviesShowNavigationRail(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>,
            focusRequester: FocusRequester,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>,
            mutableState4: MutableState<*>
        ): MoviesShowNavigationRailCallback {
            return MoviesShowNavigationRailCallback(mutableState, focusRequester, mutableState2, mutableState3, mutableState4)
        }
    }
}
