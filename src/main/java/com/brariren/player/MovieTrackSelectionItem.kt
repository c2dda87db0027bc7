/*
 * Draws one track row of a lazy list as a menu button, tied to a focus requester and to focus,
 * restore and click handlers kept across recompositions. The class holds state shared by every
 * row, and invoke is called once per item index.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.CoroutineScope

internal class MovieTrackSelectionItem(
    private val items: List<MovieTrackOption>,
    private val includeOff: Boolean,
    private val subtitlesOff: Boolean,
    private val safeRowCount: Int,
    private val focusScope: CoroutineScope,
    private val rowFocusRequesters: List<FocusRequester>,
    private val listState: LazyListState,
    private val onTrackSelected: (MovieTrackOption) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, and rowFocusRequesters needs an entry for every row,
        // including the "Off" row when there is one.
        val item = items[index]
        // Rows are shifted by one when an "Off" row comes before the tracks.
        val rowIndex = index + if (includeOff) 1 else 0
        // With includeOff true, item 0 uses requester 1. Nothing shows as selected while subtitles
        // are off.
        MovieTrackMenuButton(
            label = item.label,
            selected = item.selected && !subtitlesOff,
            onFocus = remember(safeRowCount, focusScope, rowFocusRequesters, listState, rowIndex) {
                MovieTrackFocusHandler(rowIndex, safeRowCount, focusScope, listState, rowFocusRequesters)
            },
            onRestore = remember(safeRowCount, focusScope, rowFocusRequesters, listState, rowIndex) {
                MovieTrackFocusRestorer(rowIndex, safeRowCount, focusScope, listState, rowFocusRequesters)
            },
            modifier = Modifier.focusRequester(rowFocusRequesters[rowIndex]),
            onClick = remember(onTrackSelected, item) {
                MovieTrackSelectHandler(onTrackSelected, item)
            }
        )
    }
}
