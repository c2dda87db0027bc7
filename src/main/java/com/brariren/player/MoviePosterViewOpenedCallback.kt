/*
 * Holds three MutableState references as a no-argument function object. Each invoke passes them in
 * f$0, f$1, f$2 order to BrariRenAppCallbacks.onMoviePosterViewOpened and returns its result. The
 * create factory uses the same parameter order as the constructor, so swapping arguments at a call
 * site changes which holder lands in which slot of the target.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MoviePosterViewOpenedCallback(
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>
) : () -> Any? {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MutableState<*> = mutableState2
    @JvmField val `f$2`: MutableState<*> = mutableState3

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onMoviePosterViewOpened(`f$0`, `f$1`, `f$2`)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>
        ): MoviePosterViewOpenedCallback {
            return MoviePosterViewOpenedCallback(mutableState, mutableState2, mutableState3)
        }
    }
}
