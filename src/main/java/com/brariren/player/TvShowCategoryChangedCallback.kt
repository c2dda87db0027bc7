/*
 * Captures six MutableState holders and acts as a one-argument function that takes a String. Each
 * call hands the six holders in field order, plus the string, to
 * BrariRenAppCallbacks.onTvShowCategoryChanged and returns its result unchanged.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryChanged, run by BrariRenAppCallbacks.onTvShowCategoryChanged.
class TvShowCategoryChangedCallback : Function1<Any?, Any?> {
    @JvmField val selectedTvShowCategoryId: MutableState<*>
    @JvmField val selectedTvShowFocusSeriesId: MutableState<*>
    @JvmField val selectedSeries: MutableState<*>
    @JvmField val tvShowBrowseFocusTarget: MutableState<*>
    @JvmField val tvShowRestorePosterOnRequest: MutableState<*>
    @JvmField val rootRailHasFocus: MutableState<*>

    /**
     * Parameters map one to one onto the fields, and the call into onTvShowCategoryChanged uses
     * the same order, so reordering either side changes which holder the method receives in each
     * position.
     */
    constructor(selectedTvShowCategoryId: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>, selectedSeries: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>) {
        this.selectedTvShowCategoryId = selectedTvShowCategoryId
        this.selectedTvShowFocusSeriesId = selectedTvShowFocusSeriesId
        this.selectedSeries = selectedSeries
        this.tvShowBrowseFocusTarget = tvShowBrowseFocusTarget
        this.tvShowRestorePosterOnRequest = tvShowRestorePosterOnRequest
        this.rootRailHasFocus = rootRailHasFocus
    }

    override fun invoke(categoryId: Any?): Any? {
        // A null or non-String argument makes the cast throw, so onTvShowCategoryChanged is only
        // ever reached with a String.
        return BrariRenAppCallbacks.onTvShowCategoryChanged(this.selectedTvShowCategoryId, this.selectedTvShowFocusSeriesId, this.selectedSeries, this.tvShowBrowseFocusTarget, this.tvShowRestorePosterOnRequest, this.rootRailHasFocus, categoryId as String)
    }

    companion object {
        @JvmStatic
        fun create(selectedTvShowCategoryId: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>, selectedSeries: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>): TvShowCategoryChangedCallback {
            return TvShowCategoryChangedCallback(selectedTvShowCategoryId, selectedTvShowFocusSeriesId, selectedSeries, tvShowBrowseFocusTarget, tvShowRestorePosterOnRequest, rootRailHasFocus)
        }
    }
}
