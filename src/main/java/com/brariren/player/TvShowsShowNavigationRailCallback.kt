/*
 * Binds four MutableState holders and a FocusRequester into a no-argument function. Each call
 * passes all five, in field order, to BrariRenAppCallbacks.onTvShowsShowNavigationRail and returns its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// TvShowsScreen's onShowNavigationRail, run by BrariRenAppCallbacks.onTvShowsShowNavigationRail.
class TvShowsShowNavigationRailCallback : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    /**
     * The FocusRequester is held in the second slot, so the forwarded call receives it right after
     * the first MutableState holder.
     */
    @JvmField val `f$1`: FocusRequester
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>

    constructor(mutableState: MutableState<*>, focusRequester: FocusRequester, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = focusRequester
        this.`f$2` = mutableState2
        this.`f$3` = mutableState3
        this.`f$4` = mutableState4
    }

    override fun invoke(): Any? {
        // The caller supplies no argument, so everything onTvShowsShowNavigationRail receives was
        // fixed when this object was built. Later calls see the same FocusRequester and holders,
        // though the values inside the holders may have changed.
        return BrariRenAppCallbacks.onTvShowsShowNavigationRail(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, focusRequester: FocusRequester, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>): TvShowsShowNavigationRailCallback {
            return TvShowsShowNavigationRailCallback(mutableState, focusRequester, mutableState2, mutableState3, mutableState4)
        }
    }
}
