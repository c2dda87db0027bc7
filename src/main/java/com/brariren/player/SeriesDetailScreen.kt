/*
 * The series page: the series' title and plot over its seasons, one row of episodes per season
 * (AlignedSeasonColumn holding an EpisodeBrowseRow per season, each built by an
 * EpisodeBrowseRowBuilder). Seasons and episodes come from XtreamApi.getSeriesInfo in provider
 * order. The season and episode the caller names (the resume point that ResumeSeriesSelection or
 * SelectSeriesFromResume found) start selected and take focus; otherwise the first episode does.
 * Episodes without a still from the provider take one from TvMazeEpisodeArtworkFallback, keyed by
 * episodeArtworkKey, when it knows the show. Choosing an episode hands a SeriesEpisodePlayback to
 * onEpisodeSelected; Back calls onBack. The control beside the title saves the series to
 * SeriesMyListStore ("Add to My List") or takes it out ("Remove from My List"); My List and TV
 * Shows read the store again on return.
 */
package com.brariren.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SeriesDetailScreen(
    session: XtreamSession,
    series: XtreamSeries,
    initialSeasonNumber: Int? = null,
    initialEpisodeNumber: Int? = null,
    onEpisodeSelected: (SeriesEpisodePlayback) -> Unit = {},
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val palette = BrarirenThemeState.palette
    var info by remember(series.seriesId) { mutableStateOf<XtreamSeriesInfo?>(null) }
    var loadError by remember(series.seriesId) { mutableStateOf<String?>(null) }
    val seasons = remember(info) {
        info?.seasons.orEmpty().map { season ->
            SeriesSeasonEntry(
                season.seasonNumber,
                season.name,
                season.episodes.map { SeriesEpisodeEntry(episodeArtworkKey(season.seasonNumber, it.episodeNumber), it) }
            )
        }
    }
    val selectedSeasonNumber = remember(series.seriesId) { mutableStateOf(initialSeasonNumber ?: 0) }
    val selectedEpisodeKey = remember(series.seriesId) {
        mutableStateOf(
            if (initialSeasonNumber != null && initialEpisodeNumber != null) {
                episodeArtworkKey(initialSeasonNumber, initialEpisodeNumber)
            } else {
                null
            }
        )
    }
    // Either flag asks the selected episode to take focus once it is composed; the card clears it.
    val requestEpisodeFocus = remember(series.seriesId) { mutableStateOf(true) }
    val playFocusRequested = remember(series.seriesId) { mutableStateOf(false) }
    val playbackError = remember(series.seriesId) { mutableStateOf<String?>(null) }
    val externalEpisodeArtwork = remember(series.seriesId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val firstEpisodeFocusRequesters = remember(seasons) { seasons.indices.associateWith { FocusRequester() } }
    val seasonListState = rememberLazyListState()
    val savedInMyList = remember(series.seriesId) { mutableStateOf(series.seriesId in SeriesMyListStore.getIds(context)) }

    LaunchedEffect(series.seriesId) {
        val result = XtreamApi.getSeriesInfo(session, series)
        val loaded = result.getOrNull()
        if (loaded == null) {
            loadError = result.exceptionOrNull()?.message ?: "Unable to load this TV show."
            return@LaunchedEffect
        }
        // A resume point the provider no longer lists falls back to the first episode.
        val allEpisodes = loaded.seasons.flatMap { season -> season.episodes }
        if (allEpisodes.none { episodeArtworkKey(it.seasonNumber, it.episodeNumber) == selectedEpisodeKey.value }) {
            allEpisodes.firstOrNull()?.let { first ->
                selectedSeasonNumber.value = first.seasonNumber
                selectedEpisodeKey.value = episodeArtworkKey(first.seasonNumber, first.episodeNumber)
            }
        }
        info = loaded
        if (allEpisodes.any { it.posterUrl.isBlank() }) {
            externalEpisodeArtwork.value = TvMazeEpisodeArtworkFallback.load(
                context,
                loaded.name.ifBlank { series.name },
                series.year,
                loaded.imdbId,
                loaded.tvdbId
            )
        }
    }

    // The season column never scrolls for focus (FixedRowBringIntoView), so the selected season's
    // row is scrolled to here whenever the selection moves to another season.
    LaunchedEffect(seasons, selectedSeasonNumber.value) {
        val index = seasons.indexOfFirst { it.seasonNumber == selectedSeasonNumber.value }
        if (index >= 0) seasonListState.animateScrollToItem(index)
    }

    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(horizontal = 28.dp, vertical = 20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                text = info?.name?.ifBlank { null } ?: series.name,
                color = palette.primaryText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            VodOverlayButton(if (savedInMyList.value) "Remove from My List" else "Add to My List", {
                savedInMyList.value = !savedInMyList.value
                SeriesMyListStore.setSaved(context, series, savedInMyList.value)
            })
        }
        info?.plot?.takeIf { it.isNotBlank() }?.let { plot ->
            Text(
                text = plot,
                color = palette.secondaryText,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        (playbackError.value ?: loadError)?.let { message ->
            Text(text = message, color = Color(0xFFFF6B6B), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        }
        when {
            info == null && loadError == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = palette.accent)
            }
            info != null && seasons.isEmpty() -> Text(
                text = "No episodes found.",
                color = palette.secondaryText,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 24.dp)
            )
            else -> AlignedSeasonColumn(
                state = seasonListState,
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp)
            ) {
                val selectedSeason = seasons.firstOrNull { it.seasonNumber == selectedSeasonNumber.value }
                seasons.forEachIndexed { seasonIndex, season ->
                    item(key = season.seasonNumber) {
                        Column {
                            Text(
                                text = season.name,
                                color = if (season == selectedSeason) palette.primaryText else palette.secondaryText,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            EpisodeBrowseRow(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                modifier = Modifier.fillMaxWidth(),
                                content = EpisodeBrowseRowBuilder(
                                    season.episodes, season, playFocusRequested, selectedSeasonNumber,
                                    selectedEpisodeKey, seasonIndex, selectedSeason, seasons, playbackError,
                                    session,
                                    { episode ->
                                        onEpisodeSelected(
                                            episode.copy(seriesId = series.seriesId, seriesName = info?.name?.ifBlank { null } ?: series.name)
                                        )
                                    },
                                    externalEpisodeArtwork,
                                    firstEpisodeFocusRequesters, requestEpisodeFocus
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
