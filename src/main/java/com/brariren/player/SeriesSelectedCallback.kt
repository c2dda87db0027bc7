/*
 * Bundles a CoroutineScope, a Context and ten MutableState holders into a three-argument function.
 * Each call casts its arguments to an XtreamSeries and two Booleans, then passes all twelve
 * captured values, followed by those three, to BrariRenAppCallbacks.onSeriesSelected. The captured
 * values are fixed for the life of the object, so every call works with the same scope, Context
 * and holders.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// TvShowsScreen's onSeriesSelected, run by BrariRenAppCallbacks.onSeriesSelected.
class SeriesSelectedCallback : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val scope: CoroutineScope
    @JvmField val selectedSeries: MutableState<*>
    @JvmField val rootRailHasFocus: MutableState<*>
    @JvmField val contentRailHidden: MutableState<*>
    @JvmField val selectedTvShowFocusSeriesId: MutableState<*>
    @JvmField val selectedSeriesFromRestrictedCategory: MutableState<*>
    @JvmField val selectedSeriesInitialSeasonNumber: MutableState<*>
    @JvmField val selectedSeriesInitialEpisodeNumber: MutableState<*>
    @JvmField val tvShowRestorePosterOnRequest: MutableState<*>
    @JvmField val context: Context
    @JvmField val recentSeriesIds: MutableState<*>
    @JvmField val navigationOwners: MutableState<*>

    constructor(scope: CoroutineScope, selectedSeries: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>, selectedSeriesFromRestrictedCategory: MutableState<*>, selectedSeriesInitialSeasonNumber: MutableState<*>, selectedSeriesInitialEpisodeNumber: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, context: Context, recentSeriesIds: MutableState<*>, navigationOwners: MutableState<*>, rootRailHasFocus: MutableState<*>, contentRailHidden: MutableState<*>) {
        this.scope = scope
        this.selectedSeries = selectedSeries
        this.selectedTvShowFocusSeriesId = selectedTvShowFocusSeriesId
        this.selectedSeriesFromRestrictedCategory = selectedSeriesFromRestrictedCategory
        this.selectedSeriesInitialSeasonNumber = selectedSeriesInitialSeasonNumber
        this.selectedSeriesInitialEpisodeNumber = selectedSeriesInitialEpisodeNumber
        this.tvShowRestorePosterOnRequest = tvShowRestorePosterOnRequest
        this.context = context
        this.recentSeriesIds = recentSeriesIds
        this.navigationOwners = navigationOwners
        this.rootRailHasFocus = rootRailHasFocus
        this.contentRailHidden = contentRailHidden
    }

    override fun invoke(series: Any?, fromContinueWatching: Any?, isRestricted: Any?): Any? {
        // The series argument comes first and the two flags follow it. A null or mistyped argument
        // throws at its cast before onSeriesSelected runs.
        return BrariRenAppCallbacks.onSeriesSelected(this.scope, this.selectedSeries, this.selectedTvShowFocusSeriesId, this.selectedSeriesFromRestrictedCategory, this.selectedSeriesInitialSeasonNumber, this.selectedSeriesInitialEpisodeNumber, this.tvShowRestorePosterOnRequest, this.context, this.recentSeriesIds, this.navigationOwners, this.rootRailHasFocus, this.contentRailHidden, series as XtreamSeries, fromContinueWatching as Boolean, isRestricted as Boolean)
    }

    companion object {
        @JvmStatic
        fun create(scope: CoroutineScope, selectedSeries: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>, selectedSeriesFromRestrictedCategory: MutableState<*>, selectedSeriesInitialSeasonNumber: MutableState<*>, selectedSeriesInitialEpisodeNumber: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, context: Context, recentSeriesIds: MutableState<*>, navigationOwners: MutableState<*>, rootRailHasFocus: MutableState<*>, contentRailHidden: MutableState<*>): SeriesSelectedCallback {
            return SeriesSelectedCallback(scope, selectedSeries, selectedTvShowFocusSeriesId, selectedSeriesFromRestrictedCategory, selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber, tvShowRestorePosterOnRequest, context, recentSeriesIds, navigationOwners, rootRailHasFocus, contentRailHidden)
        }
    }
}
