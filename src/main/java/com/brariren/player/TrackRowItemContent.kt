/*
 * Renders one track row of the series track menu and wires its focus navigation. Each row turns
 * its item index into a row position that counts the optional leading off row. It then builds up
 * and down callbacks that scroll the shared LazyListState to the neighbouring row and give focus
 * to that row's requester. Every row reads from the same rowFocusRequesters list, indexed by row
 * position.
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
import kotlinx.coroutines.launch

// -----------------------------------------------------------------------------
// One row of the series track menu list.
// -----------------------------------------------------------------------------
internal class TrackRowItemContent(
    private val items: List<SeriesTrackOption>,
    private val includeOff: Boolean,
    private val subtitlesOff: Boolean,
    private val safeRowCount: Int,
    private val focusScope: CoroutineScope,
    private val rowFocusRequesters: List<FocusRequester>,
    private val listState: LazyListState,
    private val onTrackSelected: (SeriesTrackOption) -> Unit
) {
    /**
     * Called once per lazy item. For example, with includeOff true, item 0 becomes row 1, so
     * moving up targets row 0.
     */
    @Composable
    operator fun invoke(index: Int, scope: LazyItemScope) {
        with(scope) {
            val opt = items[index]
            // With an "Off" row first, the track rows move down by one.
            val rowIndex = if (includeOff) index + 1 else index
            val textLabel = opt.label
            // A track only shows as selected while subtitles are not off.
            val selected = opt.selected && !subtitlesOff

            // Callbacks that move focus to the row above or below.
            val onMoveUpCb = remember(
                safeRowCount, focusScope,
                rowFocusRequesters, listState, rowIndex
            ) {
                {
                    val target = rowIndex - 1
                    // The range check drops moves past the first row, so nothing is launched at
                    // the top edge.
                    if (target in 0 until safeRowCount) {
                        focusScope.launch {
                            // Scrolling first brings the target row into the laid-out window
                            // before its requester is asked for focus.
                            listState.animateScrollToItem(target)
                            rowFocusRequesters[target].requestFocus()
                        }
                    }
                }
            }
            // Each remembered callback is reused across recompositions until one of its keys
            // changes.
            val onMoveDownCb = remember(
                safeRowCount, focusScope,
                rowFocusRequesters, listState, rowIndex
            ) {
                {
                    val target = rowIndex + 1
                    // For example, with safeRowCount 5, row 4 computes target 5 and does nothing.
                    if (target in 0 until safeRowCount) {
                        focusScope.launch {
                            listState.animateScrollToItem(target)
                            rowFocusRequesters[target].requestFocus()
                        }
                    }
                }
            }

            // The focus modifier of this row.
            val rowFocusModifier = Modifier.focusRequester(rowFocusRequesters[rowIndex])

            // Click callback, remembered with onTrackSelected and opt as keys.
            val onClickCb = remember(onTrackSelected, opt) {
                { onTrackSelected(opt) }
            }

            SeriesTrackMenuButton(
                textLabel,
                selected,
                onMoveUpCb,
                onMoveDownCb,
                rowFocusModifier,
                onClickCb
            )
        }
    }
}
