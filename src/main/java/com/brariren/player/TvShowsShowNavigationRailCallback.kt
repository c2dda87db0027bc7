/*
 * Binds four MutableState holders and a FocusRequester into a no-argument function. Each call
 * passes all five, in field order, to BrariRenAppCallbacks.onTvShowsShowNavigationRail and returns
 * its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// TvShowsScreen's onShowNavigationRail, run by BrariRenAppCallbacks.onTvShowsShowNavigationRail.
class TvShowsShowNavigationRailCallback : Function0<Any?> {
    @JvmField val rootRailHasFocus: MutableState<*>
    /**
     * The FocusRequester is held in the second slot, so the forwarded call receives it right after
     * the first MutableState holder.
     */
    @JvmField val railFocusRequester: FocusRequester
    @JvmField val contentRailHidden: MutableState<*>
    @JvmField val tvShowRestorePosterOnRequest: MutableState<*>
    @JvmField val rootFocusRequestId: MutableState<*>

    constructor(rootRailHasFocus: MutableState<*>, railFocusRequester: FocusRequester, contentRailHidden: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootFocusRequestId: MutableState<*>) {
        this.rootRailHasFocus = rootRailHasFocus
        this.railFocusRequester = railFocusRequester
        this.contentRailHidden = contentRailHidden
        this.tvShowRestorePosterOnRequest = tvShowRestorePosterOnRequest
        this.rootFocusRequestId = rootFocusRequestId
    }

    override fun invoke(): Any? {
        // The caller supplies no argument, so everything onTvShowsShowNavigationRail receives was
        // fixed when this object was built. Later calls see the same FocusRequester and holders,
        // though the values inside the holders may have changed.
        return BrariRenAppCallbacks.onTvShowsShowNavigationRail(this.rootRailHasFocus, this.railFocusRequester, this.contentRailHidden, this.tvShowRestorePosterOnRequest, this.rootFocusRequestId)
    }

    companion object {
        @JvmStatic
        fun create(rootRailHasFocus: MutableState<*>, railFocusRequester: FocusRequester, contentRailHidden: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootFocusRequestId: MutableState<*>): TvShowsShowNavigationRailCallback {
            return TvShowsShowNavigationRailCallback(rootRailHasFocus, railFocusRequester, contentRailHidden, tvShowRestorePosterOnRequest, rootFocusRequestId)
        }
    }
}
