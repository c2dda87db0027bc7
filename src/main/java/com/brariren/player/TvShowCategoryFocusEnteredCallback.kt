/*
 * Holds two MutableState holders and, when invoked with no arguments, passes them in order to
 * BrariRenAppCallbacks.onTvShowCategoryFocusEntered, returning its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryFocusEntered, run by BrariRenAppCallbacks.onTvShowCategoryFocusEntered.
class TvShowCategoryFocusEnteredCallback : Function0<Any?> {
    @JvmField val tvShowBrowseFocusTarget: MutableState<*>
    @JvmField val rootRailHasFocus: MutableState<*>

    constructor(tvShowBrowseFocusTarget: MutableState<*>, rootRailHasFocus: MutableState<*>) {
        this.tvShowBrowseFocusTarget = tvShowBrowseFocusTarget
        this.rootRailHasFocus = rootRailHasFocus
    }

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onTvShowCategoryFocusEntered(this.tvShowBrowseFocusTarget, this.rootRailHasFocus)
    }

    companion object {
        /**
         * JvmStatic lets Java callers reach create on the class itself, and create does nothing
         * but call the constructor.
         */
        @JvmStatic
        fun create(tvShowBrowseFocusTarget: MutableState<*>, rootRailHasFocus: MutableState<*>): TvShowCategoryFocusEnteredCallback {
            return TvShowCategoryFocusEnteredCallback(tvShowBrowseFocusTarget, rootRailHasFocus)
        }
    }
}
