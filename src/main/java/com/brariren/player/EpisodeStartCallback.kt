/*
 * Holds a CoroutineScope, one MutableState, a Context and ten more MutableState holders as a
 * two-argument function object. Its invoke casts the arguments to SeriesEpisodePlayback? and Long.
 * It then passes the thirteen stored values in field order, followed by those two, to
 * BrariRenAppCallbacks.startEpisode and returns its result.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EpisodeStartCallback(
    scope: CoroutineScope,
    selectedSeriesInitialSeasonNumber: MutableState<*>,
    context: Context,
    selectedSeriesInitialEpisodeNumber: MutableState<*>,
    selectedSeriesEpisode: MutableState<*>,
    player: MutableState<*>,
    selectedSeriesFromRestrictedCategory: MutableState<*>,
    selectedSeries: MutableState<*>,
    recentSeriesIds: MutableState<*>,
    pendingEpisodeStart: MutableState<*>,
    pendingEpisodeSeriesId: MutableState<*>,
    pendingEpisodeResumePosition: MutableState<*>,
    isSeriesEpisodePlaying: MutableState<*>
) : (Any?, Any?) -> Any? {
    /**
     * The scope is kept by reference, so coroutines started in it end when that scope is
     * cancelled.
     */
    @JvmField val scope: CoroutineScope = scope
    @JvmField val selectedSeriesInitialSeasonNumber: MutableState<*> = selectedSeriesInitialSeasonNumber
    @JvmField val context: Context = context
    @JvmField val selectedSeriesInitialEpisodeNumber: MutableState<*> = selectedSeriesInitialEpisodeNumber
    @JvmField val selectedSeriesEpisode: MutableState<*> = selectedSeriesEpisode
    @JvmField val player: MutableState<*> = player
    @JvmField val selectedSeriesFromRestrictedCategory: MutableState<*> = selectedSeriesFromRestrictedCategory
    @JvmField val selectedSeries: MutableState<*> = selectedSeries
    @JvmField val recentSeriesIds: MutableState<*> = recentSeriesIds
    @JvmField val pendingEpisodeStart: MutableState<*> = pendingEpisodeStart
    @JvmField val pendingEpisodeSeriesId: MutableState<*> = pendingEpisodeSeriesId
    @JvmField val pendingEpisodeResumePosition: MutableState<*> = pendingEpisodeResumePosition
    @JvmField val isSeriesEpisodePlaying: MutableState<*> = isSeriesEpisodePlaying

    override fun invoke(episode: Any?, startPositionMs: Any?): Any? {
        // The second argument is cast to non-null Long. A null or non-Long value throws, so for
        // example a boxed Int 5000 is rejected rather than widened to 5000L. A null episode passes
        // through as null.
        return BrariRenAppCallbacks.startEpisode(scope, selectedSeriesInitialSeasonNumber, context, selectedSeriesInitialEpisodeNumber, selectedSeriesEpisode, player, selectedSeriesFromRestrictedCategory, selectedSeries, recentSeriesIds, pendingEpisodeStart, pendingEpisodeSeriesId, pendingEpisodeResumePosition, isSeriesEpisodePlaying, episode as SeriesEpisodePlayback?, startPositionMs as Long)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            selectedSeriesInitialSeasonNumber: MutableState<*>,
            context: Context,
            selectedSeriesInitialEpisodeNumber: MutableState<*>,
            selectedSeriesEpisode: MutableState<*>,
            player: MutableState<*>,
            selectedSeriesFromRestrictedCategory: MutableState<*>,
            selectedSeries: MutableState<*>,
            recentSeriesIds: MutableState<*>,
            pendingEpisodeStart: MutableState<*>,
            pendingEpisodeSeriesId: MutableState<*>,
            pendingEpisodeResumePosition: MutableState<*>,
            isSeriesEpisodePlaying: MutableState<*>
        ): EpisodeStartCallback {
            return EpisodeStartCallback(scope, selectedSeriesInitialSeasonNumber, context, selectedSeriesInitialEpisodeNumber, selectedSeriesEpisode, player, selectedSeriesFromRestrictedCategory, selectedSeries, recentSeriesIds, pendingEpisodeStart, pendingEpisodeSeriesId, pendingEpisodeResumePosition, isSeriesEpisodePlaying)
        }
    }
}
