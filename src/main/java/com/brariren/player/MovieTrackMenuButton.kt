/*
 * The movie track menu's rows: the button, its focus handlers (keep the focused row in view, give
 * focus back to the selected row), its click handler, and refreshTracks, which turns the player's
 * Tracks into the audio and subtitle options.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.media3.common.C
import androidx.media3.common.Tracks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A menu row: [onFocus] runs when the row gains focus, [onRestore] when it is composed as the
 * selected row, so opening a menu puts focus on the current choice.
 */
@Composable
internal fun MovieTrackMenuButton(
    label: String,
    selected: Boolean,
    onFocus: () -> Unit,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    LaunchedEffect(selected) { if (selected) onRestore() }
    VodMenuRow(label, selected, modifier.onFocusChanged { if (it.isFocused) onFocus() }, onClick)
}

/** Scrolls the menu list so the focused row stays in view. */
internal class MovieTrackFocusHandler(
    private val rowIndex: Int,
    private val safeRowCount: Int,
    private val focusScope: CoroutineScope,
    private val listState: LazyListState,
    private val rowFocusRequesters: List<FocusRequester>
) : () -> Unit {
    override fun invoke() {
        if (rowIndex in 0 until minOf(safeRowCount, rowFocusRequesters.size)) {
            focusScope.launch { listState.animateScrollToItem(rowIndex) }
        }
    }
}

/** Brings the row into view and gives it focus. */
internal class MovieTrackFocusRestorer(
    private val rowIndex: Int,
    private val safeRowCount: Int,
    private val focusScope: CoroutineScope,
    private val listState: LazyListState,
    private val rowFocusRequesters: List<FocusRequester>
) : () -> Unit {
    override fun invoke() {
        if (rowIndex in 0 until minOf(safeRowCount, rowFocusRequesters.size)) {
            focusScope.launch {
                listState.scrollToItem(rowIndex)
                runCatching { rowFocusRequesters[rowIndex].requestFocus() }
            }
        }
    }
}

internal class MovieTrackSelectHandler(
    private val onTrackSelected: (MovieTrackOption) -> Unit,
    private val item: MovieTrackOption
) : () -> Unit {
    override fun invoke() = onTrackSelected(item)
}

/** Rebuilds the audio and subtitle options from the player's current tracks. */
fun refreshTracks(
    audioTracks: MutableState<List<MovieTrackOption>>,
    subtitleTracks: MutableState<List<MovieTrackOption>>,
    tracks: Tracks
) {
    audioTracks.value = trackOptions(tracks, C.TRACK_TYPE_AUDIO, ::MovieTrackOption)
    subtitleTracks.value = trackOptions(tracks, C.TRACK_TYPE_TEXT, ::MovieTrackOption)
}
