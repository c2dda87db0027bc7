/*
 * Packages four MutableState holders as a one-argument function object that receives an
 * XtreamMovie?. Its invoke passes the four holders and then the movie to
 * BrariRenAppCallbacks.onMoviePosterFocusChanged and returns its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MoviePosterFocusChangedCallback(
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>
) : (Any?) -> Any? {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MutableState<*> = mutableState2
    @JvmField val `f$2`: MutableState<*> = mutableState3
    @JvmField val `f$3`: MutableState<*> = mutableState4

    override fun invoke(obj: Any?): Any? {
        // A null argument reaches the target as a null movie, while any non-null value that is not
        // an XtreamMovie fails the cast with ClassCastException.
        return BrariRenAppCallbacks.onMoviePosterFocusChanged(`f$0`, `f$1`, `f$2`, `f$3`, obj as XtreamMovie?)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>,
            mutableState4: MutableState<*>
        ): MoviePosterFocusChangedCallback {
            return MoviePosterFocusChangedCallback(mutableState, mutableState2, mutableState3, mutableState4)
        }
    }
}
