/*
 * Registers one lazy-list row per entry in seasonEpisodes when invoked with a LazyListScope. Keys
 * come from EpisodeKeyLookup, content types from EpisodeContentTypeLookup, and each row's content
 * from EpisodeItemContent. EpisodeItemContent receives every constructor value unchanged,
 * including the focus, selection, artwork and playback-error states.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the row state so an object can serve as the LazyListScope lambda; the MutableState fields
 * are the caller's own instances, so any change made through them is visible to the caller.
 */
internal class EpisodeBrowseRowBuilder(
    private val seasonEpisodes: List<SeriesEpisodeEntry>,
    private val season: SeriesSeasonEntry,
    private val playFocusRequested: MutableState<Boolean>,
    private val selectedSeasonNumber: MutableState<Int>,
    private val selectedEpisodeKey: MutableState<String?>,
    private val seasonIndex: Int,
    private val selectedSeason: SeriesSeasonEntry?,
    private val seasons: List<SeriesSeasonEntry>,
    private val playbackError: MutableState<String?>,
    private val session: XtreamSession,
    private val onEpisodeSelected: (SeriesEpisodePlayback) -> Unit,
    private val externalEpisodeArtwork: MutableState<Map<String, String>>,
    private val firstEpisodeFocusRequesters: Map<Int, FocusRequester>,
    private val requestEpisodeFocus: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read once into a local so the null check and the use below see the same value.
        val episodeKeyFn = EpisodeKeyFunction
        // A null key makes the lazy list key rows by position; otherwise index 1 of three episodes
        // is keyed by episodeKeyFn(1, seasonEpisodes[1]).
        val itemKey: ((Int) -> Any)? = if (episodeKeyFn != null) EpisodeKeyLookup(episodeKeyFn, seasonEpisodes) else null
        // count is seasonEpisodes.size, so both lookups only receive indices 0 until size.
        scope.items(
            count = seasonEpisodes.size,
            key = itemKey,
            contentType = EpisodeContentTypeLookup(seasonEpisodes),
            itemContent = { index ->
                EpisodeItemContent(
                    seasonEpisodes, season, playFocusRequested, selectedSeasonNumber, selectedEpisodeKey,
                    seasonIndex, selectedSeason, seasons, playbackError, session, onEpisodeSelected,
                    externalEpisodeArtwork, firstEpisodeFocusRequesters, requestEpisodeFocus, index,
                )
            },
        )
    }
}
