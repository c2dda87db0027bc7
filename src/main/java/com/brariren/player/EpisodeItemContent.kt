/*
 * One episode card of the series page, drawn for each index of a season's EpisodeBrowseRow. It reads
 * and writes the page's selection, focus and error states that the row builder hands through.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * One episode card: its still (the provider's, else the TVMaze one, else the episode number), its
 * number and title. Focus selects the episode and its season; Up and Down move to the first episode
 * of the season above or below; Enter or a tap plays it, or shows an error when it has no stream.
 */
@Composable
internal fun LazyItemScope.EpisodeItemContent(
    seasonEpisodes: List<SeriesEpisodeEntry>,
    season: SeriesSeasonEntry,
    playFocusRequested: MutableState<Boolean>,
    selectedSeasonNumber: MutableState<Int>,
    selectedEpisodeKey: MutableState<String?>,
    seasonIndex: Int,
    selectedSeason: SeriesSeasonEntry?,
    seasons: List<SeriesSeasonEntry>,
    playbackError: MutableState<String?>,
    session: XtreamSession,
    onEpisodeSelected: (SeriesEpisodePlayback) -> Unit,
    externalEpisodeArtwork: MutableState<Map<String, String>>,
    firstEpisodeFocusRequesters: Map<Int, FocusRequester>,
    requestEpisodeFocus: MutableState<Boolean>,
    index: Int
) {
    val palette = BrarirenThemeState.palette
    val entry = seasonEpisodes[index]
    val episode = entry.episode
    val selected = entry.key == selectedEpisodeKey.value
    val ownRequester = remember { FocusRequester() }
    val requester = if (index == 0) firstEpisodeFocusRequesters[seasonIndex] ?: ownRequester else ownRequester
    var focused by remember { mutableStateOf(false) }
    val still = episode.posterUrl.ifBlank { externalEpisodeArtwork.value[entry.key].orEmpty() }

    LaunchedEffect(selected, requestEpisodeFocus.value, playFocusRequested.value) {
        if (selected && (requestEpisodeFocus.value || playFocusRequested.value) &&
            runCatching { requester.requestFocus() }.getOrDefault(false)
        ) {
            requestEpisodeFocus.value = false
            playFocusRequested.value = false
        }
    }

    // Up from the first season is left to the focus search, which reaches the My List control
    // above the seasons; Down from the last season stays.
    fun moveToSeason(target: Int): Boolean {
        val targetSeason = seasons.getOrNull(target) ?: return target >= 0
        val first = targetSeason.episodes.firstOrNull() ?: return true
        selectedSeasonNumber.value = targetSeason.seasonNumber
        selectedEpisodeKey.value = first.key
        requestEpisodeFocus.value = true
        return true
    }

    fun play() {
        if (episode.streamUrl.isBlank()) {
            playbackError.value = "This episode can't be played."
            return
        }
        playbackError.value = null
        playFocusRequested.value = true
        // The card knows no series; the series page fills in its id and name before handing it on.
        onEpisodeSelected(
            SeriesEpisodePlayback(0, "", season.seasonNumber, episode.episodeNumber, episode.title, episode.streamUrl)
        )
    }

    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = Modifier
            .width(210.dp)
            .focusRequester(requester)
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) {
                    selectedEpisodeKey.value = entry.key
                    selectedSeasonNumber.value = season.seasonNumber
                }
            }
            .onPreviewKeyEvent { event ->
                when {
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> moveToSeason(seasonIndex - 1)
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> moveToSeason(seasonIndex + 1)
                    // Centre or Enter plays on release, like the poster cards.
                    event.type == KeyEventType.KeyUp &&
                        (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) -> {
                        play()
                        true
                    }
                    else -> false
                }
            }
            .pointerInput(entry.key) { detectTapGestures(onTap = { play() }) }
            .focusable()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(118.dp)
                .clip(shape)
                .background(palette.card)
                .border(if (focused) 3.dp else 0.dp, if (focused) palette.accent else Color.Transparent, shape),
            contentAlignment = Alignment.Center
        ) {
            if (still.isNotBlank()) {
                AsyncImage(
                    model = still,
                    contentDescription = episode.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text(text = "E${episode.episodeNumber}", color = palette.secondaryText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(
            text = "${episode.episodeNumber}. ${episode.title}",
            color = if (focused || (selected && season == selectedSeason)) palette.primaryText else palette.secondaryText,
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 5.dp)
        )
    }
}
