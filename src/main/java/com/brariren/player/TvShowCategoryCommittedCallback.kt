/*
 * Captures a single MutableState holder and, on each no-argument call, passes it to
 * BrariRenAppCallbacks.onTvShowCategoryCommitted and returns the result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryCommitted, run by BrariRenAppCallbacks.onTvShowCategoryCommitted.
class TvShowCategoryCommittedCallback : Function0<Any?> {
    @JvmField val tvShowBrowseFocusTarget: MutableState<*>

    constructor(tvShowBrowseFocusTarget: MutableState<*>) {
        this.tvShowBrowseFocusTarget = tvShowBrowseFocusTarget
    }

    /**
     * Nothing is cached between calls, so each invocation reaches onTvShowCategoryCommitted anew
     * with the same holder.
     */
    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onTvShowCategoryCommitted(this.tvShowBrowseFocusTarget)
    }

    companion object {
        @JvmStatic
        fun create(tvShowBrowseFocusTarget: MutableState<*>): TvShowCategoryCommittedCallback {
            return TvShowCategoryCommittedCallback(tvShowBrowseFocusTarget)
        }
    }
}
