/*
 * Captures two MutableState holders and serves as a one-argument function that takes an
 * XtreamMovie. Each call forwards both holders in field order, then the movie, to
 * BrariRenAppCallbacks.onMyListMovieSelected.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// MyListScreen's onMovieSelected, run by BrariRenAppCallbacks.onMyListMovieSelected.
class MyListMovieSelectedCallback : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>

    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
    }

    override fun invoke(obj: Any?): Any? {
        // The movie cast throws on null or a non-XtreamMovie value before the call is made, and
        // whatever the method returns is passed back to the caller unchanged.
        return BrariRenAppCallbacks.onMyListMovieSelected(this.`f$0`, this.`f$1`, obj as XtreamMovie)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>): MyListMovieSelectedCallback {
            return MyListMovieSelectedCallback(mutableState, mutableState2)
        }
    }
}
