/*
 * Captures a single MutableState holder and, on each no-argument call, passes it to
 * BrariRenAppCallbacks.onTvShowCategoryCommitted and returns the result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryCommitted, run by BrariRenAppCallbacks.onTvShowCategoryCommitted.
class TvShowCategoryCommittedCallback : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    constructor(mutableState: MutableState<*>) {
        this.`f$0` = mutableState
    }

    /**
     * Nothing is cached between calls, so each invocation reaches onTvShowCategoryCommitted anew
     * with the same holder.
     */
    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onTvShowCategoryCommitted(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): TvShowCategoryCommittedCallback {
            return TvShowCategoryCommittedCallback(mutableState)
        }
    }
}
