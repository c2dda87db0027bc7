/*
 * Sizes poster grid cards from the space available and keeps a target poster's row scrolled to a
 * whole-row position in a LazyGridState. posterGridDimensions derives card height from width,
 * column count and footer height. alignPosterRow waits for the first layout, then scrolls by whole
 * rows. needsPosterRowScroll applies the same row rule as the navigating path to tell callers
 * whether a scroll would happen. PosterGridViewport provides FixedRowBringIntoView to everything
 * laid out inside it.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

internal fun posterFooterHeight(posterOnly: Boolean): Dp = if (posterOnly) 3.dp else 23.dp

internal fun posterGridDimensions(
    width: Dp,
    height: Dp,
    columns: Int,
    posterOnly: Boolean,
    density: Float = 1f
): PosterGridDimensions {
    val gridSpacing = 8.dp
    // Subtracts the gaps between columns before dividing, e.g. 400dp wide with 4 columns gives
    // (400 - 24) / 4 = 94dp.
    val cardWidth = ((width - gridSpacing * (columns - 1)) / columns)
        .coerceAtLeast(1.dp)
    val availableHeightPx = (height.value * density).toInt().coerceAtLeast(1)
    // Card height is 1.5 times the width plus the footer, clamped to the viewport in whole pixels.
    // With 94dp at density 1 and a 23dp footer that is 164px, so 164dp.
    val gridHeightPx = ((cardWidth * 1.5f + posterFooterHeight(posterOnly)).value * density)
        .roundToInt()
        .coerceIn(1, availableHeightPx)
    return PosterGridDimensions(
        (gridHeightPx / density).dp,
        (availableHeightPx / density).dp
    )
}

// Keeps the target row within the first (at most two) visible rows.
internal fun posterGridFirstRow(firstRow: Int, targetRow: Int, visibleRows: Int): Int {
    // Example: firstRow 3, targetRow 6, visibleRows 5 caps the focus rows at 2, so maxFirstRow is
    // 5 and row 5 becomes first.
    val visibleFocusRows = visibleRows.coerceIn(1, 2)
    val maxFirstRow = targetRow - visibleFocusRows + 1
    return when {
        targetRow < firstRow -> targetRow
        targetRow >= firstRow + visibleFocusRows -> maxFirstRow
        else -> firstRow
    }
}

private fun LazyGridState.visiblePosterRows(): Int {
    // An empty layout counts as one visible row.
    val rowHeight = layoutInfo.visibleItemsInfo.firstOrNull()?.size?.height ?: return 1
    val viewportHeight = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset + 1
    return (viewportHeight / rowHeight.coerceAtLeast(1)).coerceAtLeast(1)
}

internal fun LazyGridState.needsPosterRowScroll(target: Int, columns: Int): Boolean {
    val targetRow = target / columns
    val firstRow = firstVisibleItemIndex / columns
    // A row cut off at the top always needs a scroll, even when the target row is already in the
    // focus rows.
    return firstVisibleItemScrollOffset != 0 ||
        posterGridFirstRow(firstRow, targetRow, visiblePosterRows()) != firstRow
}

internal suspend fun LazyGridState.alignPosterRow(
    target: Int,
    columns: Int,
    navigating: Boolean = false
) {
    // Wait until the grid has laid out at least one item.
    snapshotFlow { layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
    // Outside navigation, a target that is already fully on screen leaves the scroll position
    // alone.
    if (!navigating) {
        val targetIsFullyVisible = layoutInfo.visibleItemsInfo.any { item ->
            item.index == target &&
                item.offset.y >= layoutInfo.viewportStartOffset &&
                item.offset.y + item.size.height <= layoutInfo.viewportEndOffset
        }
        if (targetIsFullyVisible) return
    }

    val firstRow = firstVisibleItemIndex / columns
    val targetRow = target / columns
    val rows = visiblePosterRows()
    val targetFirstRow = if (navigating) {
        posterGridFirstRow(firstRow, targetRow, rows)
    } else {
        when {
            targetRow < firstRow -> targetRow
            // This path uses every visible row, not just two, so a target below the viewport ends
            // up on the last visible row.
            targetRow >= firstRow + rows -> targetRow - rows + 1
            else -> firstRow
        }
    }
    // Scrolling to the row's first index also resets a partial offset to zero.
    if (targetFirstRow != firstRow || firstVisibleItemScrollOffset != 0) {
        scrollToItem(targetFirstRow * columns)
    }
}

@Composable
internal fun PosterGridViewport(
    modifier: Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit
) {
    CompositionLocalProvider(LocalBringIntoViewSpec provides FixedRowBringIntoView) {
        BoxWithConstraints(modifier = modifier, content = content)
    }
}
