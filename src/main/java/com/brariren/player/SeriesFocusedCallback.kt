/*
 * Captures four MutableState holders and serves as a one-argument function that takes an
 * XtreamSeries. Each call sends the holders and the series to BrariRenAppCallbacks.onSeriesFocused.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onSeriesFocused, run by BrariRenAppCallbacks.onSeriesFocused.
class SeriesFocusedCallback : Function1<Any?, Any?> {
    @JvmField val selectedTvShowFocusSeriesId: MutableState<*>
    @JvmField val tvShowBrowseFocusTarget: MutableState<*>
    @JvmField val tvShowRestorePosterOnRequest: MutableState<*>
    @JvmField val rootRailHasFocus: MutableState<*>

    constructor(selectedTvShowFocusSeriesId: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>) {
        this.selectedTvShowFocusSeriesId = selectedTvShowFocusSeriesId
        this.tvShowBrowseFocusTarget = tvShowBrowseFocusTarget
        this.tvShowRestorePosterOnRequest = tvShowRestorePosterOnRequest
        this.rootRailHasFocus = rootRailHasFocus
    }

    override fun invoke(series: Any?): Any? {
        // The argument is cast to XtreamSeries before the call, so null or any other type throws
        // here and onSeriesFocused does not run. The four holders come before the series
        // in the call.
        return BrariRenAppCallbacks.onSeriesFocused(this.selectedTvShowFocusSeriesId, this.tvShowBrowseFocusTarget, this.tvShowRestorePosterOnRequest, this.rootRailHasFocus, series as XtreamSeries)
    }

    companion object {
        /**
         * Returns a new instance on every call, so instances are not shared or reused.
         */
        @JvmStatic
        fun create(selectedTvShowFocusSeriesId: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>): SeriesFocusedCallback {
            return SeriesFocusedCallback(selectedTvShowFocusSeriesId, tvShowBrowseFocusTarget, tvShowRestorePosterOnRequest, rootRailHasFocus)
        }
    }
}
