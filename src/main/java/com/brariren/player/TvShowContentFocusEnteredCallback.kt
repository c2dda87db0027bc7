/*
 * Stores three MutableState holders and exposes them as a no-argument function that forwards them,
 * in field order, to BrariRenAppCallbacks.onTvShowContentFocusEntered.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onContentFocusEntered, run by BrariRenAppCallbacks.onTvShowContentFocusEntered.
class TvShowContentFocusEnteredCallback : Function0<Any?> {
    @JvmField val tvShowBrowseFocusTarget: MutableState<*>
    @JvmField val tvShowRestorePosterOnRequest: MutableState<*>
    @JvmField val rootRailHasFocus: MutableState<*>

    constructor(tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>) {
        this.tvShowBrowseFocusTarget = tvShowBrowseFocusTarget
        this.tvShowRestorePosterOnRequest = tvShowRestorePosterOnRequest
        this.rootRailHasFocus = rootRailHasFocus
    }

    override fun invoke(): Any? {
        // The result of onTvShowContentFocusEntered is returned as is, typed Any?, because
        // Function0 is declared here with an Any? result.
        return BrariRenAppCallbacks.onTvShowContentFocusEntered(this.tvShowBrowseFocusTarget, this.tvShowRestorePosterOnRequest, this.rootRailHasFocus)
    }

    companion object {
        @JvmStatic
        fun create(tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>): TvShowContentFocusEnteredCallback {
            return TvShowContentFocusEnteredCallback(tvShowBrowseFocusTarget, tvShowRestorePosterOnRequest, rootRailHasFocus)
        }
    }
}
