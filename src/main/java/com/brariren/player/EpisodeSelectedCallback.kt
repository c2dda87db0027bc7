/*
 * Captures thirteen values (a CoroutineScope, two MutableState holders, a Context and nine more
 * holders) in a one-argument function object. Its invoke casts the argument to
 * SeriesEpisodePlayback?, then calls BrariRenAppCallbacks.onEpisodeSelected with the fields in
 * order and the episode last, returning whatever that function returns. The constructor, create
 * and invoke all rely on the same positional order, so a change to one must be mirrored in the
 * others or holders reach the wrong parameters.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EpisodeSelectedCallback(
    scope: CoroutineScope,
    pendingEpisodeStart: MutableState<*>,
    pendingEpisodeSeriesId: MutableState<*>,
    context: Context,
    pendingEpisodeResumePosition: MutableState<*>,
    selectedSeriesInitialSeasonNumber: MutableState<*>,
    selectedSeriesInitialEpisodeNumber: MutableState<*>,
    selectedSeriesEpisode: MutableState<*>,
    player: MutableState<*>,
    selectedSeriesFromRestrictedCategory: MutableState<*>,
    selectedSeries: MutableState<*>,
    recentSeriesIds: MutableState<*>,
    isSeriesEpisodePlaying: MutableState<*>
) : (Any?) -> Any? {
    @JvmField val scope: CoroutineScope = scope
    @JvmField val pendingEpisodeStart: MutableState<*> = pendingEpisodeStart
    @JvmField val pendingEpisodeSeriesId: MutableState<*> = pendingEpisodeSeriesId
    @JvmField val context: Context = context
    @JvmField val pendingEpisodeResumePosition: MutableState<*> = pendingEpisodeResumePosition
    @JvmField val selectedSeriesInitialSeasonNumber: MutableState<*> = selectedSeriesInitialSeasonNumber
    @JvmField val selectedSeriesInitialEpisodeNumber: MutableState<*> = selectedSeriesInitialEpisodeNumber
    @JvmField val selectedSeriesEpisode: MutableState<*> = selectedSeriesEpisode
    @JvmField val player: MutableState<*> = player
    @JvmField val selectedSeriesFromRestrictedCategory: MutableState<*> = selectedSeriesFromRestrictedCategory
    @JvmField val selectedSeries: MutableState<*> = selectedSeries
    @JvmField val recentSeriesIds: MutableState<*> = recentSeriesIds
    /**
     * This last holder is passed to the target just before the episode argument.
     */
    @JvmField val isSeriesEpisodePlaying: MutableState<*> = isSeriesEpisodePlaying

    override fun invoke(episode: Any?): Any? {
        // A null argument reaches the target as a null episode, while a value of any other type
        // throws ClassCastException.
        return BrariRenAppCallbacks.onEpisodeSelected(scope, pendingEpisodeStart, pendingEpisodeSeriesId, context, pendingEpisodeResumePosition, selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber, selectedSeriesEpisode, player, selectedSeriesFromRestrictedCategory, selectedSeries, recentSeriesIds, isSeriesEpisodePlaying, episode as SeriesEpisodePlayback?)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            pendingEpisodeStart: MutableState<*>,
            pendingEpisodeSeriesId: MutableState<*>,
            context: Context,
            pendingEpisodeResumePosition: MutableState<*>,
            selectedSeriesInitialSeasonNumber: MutableState<*>,
            selectedSeriesInitialEpisodeNumber: MutableState<*>,
            selectedSeriesEpisode: MutableState<*>,
            player: MutableState<*>,
            selectedSeriesFromRestrictedCategory: MutableState<*>,
            selectedSeries: MutableState<*>,
            recentSeriesIds: MutableState<*>,
            isSeriesEpisodePlaying: MutableState<*>
        ): EpisodeSelectedCallback {
            return EpisodeSelectedCallback(scope, pendingEpisodeStart, pendingEpisodeSeriesId, context, pendingEpisodeResumePosition, selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber, selectedSeriesEpisode, player, selectedSeriesFromRestrictedCategory, selectedSeries, recentSeriesIds, isSeriesEpisodePlaying)
        }
    }
}
