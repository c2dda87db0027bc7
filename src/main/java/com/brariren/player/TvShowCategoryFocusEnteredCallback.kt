/*
 * Holds two MutableState holders and, when invoked with no arguments, passes them in order to
 * BrariRenAppCallbacks.onTvShowCategoryFocusEntered, returning its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryFocusEntered, run by BrariRenAppCallbacks.onTvShowCategoryFocusEntered.
class TvShowCategoryFocusEnteredCallback : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>

    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
    }

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onTvShowCategoryFocusEntered(this.`f$0`, this.`f$1`)
    }

    companion object {
        /**
         * JvmStatic lets Java callers reach create on the class itself, and create does nothing
         * but call the constructor.
         */
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>): TvShowCategoryFocusEnteredCallback {
            return TvShowCategoryFocusEnteredCallback(mutableState, mutableState2)
        }
    }
}
