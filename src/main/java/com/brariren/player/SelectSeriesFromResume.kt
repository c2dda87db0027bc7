/*
 * Opens a series with the season and episode from its saved resume progress preselected, or with
 * none when nothing is stored. The series is assigned after both numbers, so they already hold the
 * new values when selectedSeries changes.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

data class SelectSeriesFromResume(
    private val context: Context,
    private val series: XtreamSeries,
    private val selectedSeriesInitialSeasonNumber: MutableState<Int?>,
    private val selectedSeriesInitialEpisodeNumber: MutableState<Int?>,
    private val selectedSeries: MutableState<XtreamSeries?>
) {
    suspend operator fun invoke(): Unit {
        val storedSeries = PlaylistSettings.getSeriesResumeProgress(context, series.seriesId)
        selectedSeriesInitialSeasonNumber.value = storedSeries?.seasonNumber
        selectedSeriesInitialEpisodeNumber.value = storedSeries?.episodeNumber
        selectedSeries.value = series
    }
}
