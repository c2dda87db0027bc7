/*
 * Opens a series and chooses which season and episode to preselect from its saved progress. A
 * series from a restricted category instead has its progress, its recent-list entry and its
 * continue-watching entry erased, and it opens with nothing preselected. In both branches the
 * selected series is assigned last, after the initial season and episode are set.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

data class ResumeSeriesSelection(
    private val fromRestrictedCategory: Boolean,
    private val context: Context,
    private val series: XtreamSeries,
    private val recentSeriesIds: MutableState<List<Int>>,
    private val selectedSeriesInitialSeasonNumber: MutableState<Int?>,
    private val selectedSeriesInitialEpisodeNumber: MutableState<Int?>,
    private val selectedSeries: MutableState<XtreamSeries?>
) {
    suspend operator fun invoke(): Unit {
        // The stored data are erased before the series is selected, so it opens fresh, and
        // recentSeriesIds takes the list returned by the removal.
        if (fromRestrictedCategory) {
            PlaylistSettings.clearSeriesProgress(context, series.seriesId)
            recentSeriesIds.value = PlaylistSettings.removeRecentSeriesId(
                context = context,
                seriesId = series.seriesId
            )
            ContinueWatchingStore.removeSeries(context, series.seriesId)
            selectedSeriesInitialSeasonNumber.value = null
            selectedSeriesInitialEpisodeNumber.value = null
            selectedSeries.value = series
        } else {
            val storedSeries = PlaylistSettings.getSeriesResumeProgress(context, series.seriesId)
            selectedSeriesInitialSeasonNumber.value = storedSeries?.seasonNumber
            selectedSeriesInitialEpisodeNumber.value = storedSeries?.episodeNumber
            selectedSeries.value = series
        }
    }
}
