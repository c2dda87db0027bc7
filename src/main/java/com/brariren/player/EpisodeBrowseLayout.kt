/*
 * Lets episode rows keep the host's bring-into-view behaviour while the enclosing season list uses
 * FixedRowBringIntoView. The two composables communicate only through a private composition local,
 * so a row receives the host spec only when it is composed inside an AlignedSeasonColumn.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Null by default, which is how EpisodeBrowseRow detects that it is outside any
 * AlignedSeasonColumn.
 */
private val LocalEpisodeHorizontalFocusScroll = staticCompositionLocalOf<BringIntoViewSpec?> { null }

/**
 * Two-dimensional episode browser helpers.
 *
 * Seasons scroll vertically, episodes horizontally. [AlignedSeasonColumn] captures the host's
 * [LocalBringIntoViewSpec] for the rows inside it and provides [FixedRowBringIntoView] to its
 * own subtree. [EpisodeBrowseRow] restores the captured spec for its items, falling back to the
 * current one when nothing was captured.
 */
@Composable
fun AlignedSeasonColumn(
    state: LazyListState,
    verticalArrangement: Arrangement.Vertical,
    modifier: Modifier,
    content: LazyListScope.() -> Unit,
) {
    // Must be read before the provider below takes effect, otherwise it would capture
    // FixedRowBringIntoView instead of the host's spec.
    val horizontalScroll = LocalBringIntoViewSpec.current
    CompositionLocalProvider(
        LocalEpisodeHorizontalFocusScroll provides horizontalScroll,
        LocalBringIntoViewSpec provides FixedRowBringIntoView,
    ) {
        LazyColumn(
            modifier = modifier,
            state = state,
            verticalArrangement = verticalArrangement,
            content = content,
        )
    }
}

@Composable
fun EpisodeBrowseRow(
    horizontalArrangement: Arrangement.Horizontal,
    modifier: Modifier,
    content: LazyListScope.() -> Unit,
) {
    // Outside an AlignedSeasonColumn the local is null, and the row keeps whatever spec is
    // currently provided.
    val horizontalScroll =
        LocalEpisodeHorizontalFocusScroll.current ?: LocalBringIntoViewSpec.current
    // Without this override, each row would inherit FixedRowBringIntoView from the column for its
    // horizontal scrolling.
    CompositionLocalProvider(LocalBringIntoViewSpec provides horizontalScroll) {
        // The content padding covers start, top and end but leaves no bottom padding.
        LazyRow(
            modifier = modifier,
            contentPadding = PaddingValues(start = 5.dp, top = 5.dp, end = 5.dp),
            horizontalArrangement = horizontalArrangement,
            content = content,
        )
    }
}
