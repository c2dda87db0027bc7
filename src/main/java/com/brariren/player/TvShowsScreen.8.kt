/*
 * Lays out a five-column grid of TV show posters that fills the space given by a
 * BoxWithConstraints, with an optional title and position header in poster-only mode. Sizes come
 * from posterGridDimensions, which is given the width and height left after padding and the
 * header. Focus, d-pad keys and clicks on each poster are passed back through the callbacks. The
 * caller's shared state, currentPosterIndex and lastTouchedSeriesId, is read and written here.
 */
package com.brariren.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BoxWithConstraintsScope.tvShowPosterGridViewport(
    series: List<XtreamSeries>,
    gridState: LazyGridState,
    showContinueProgress: Boolean,
    touchDevice: Boolean,
    posterOnlyMode: Boolean,
    posterFocusRequesters: Map<Int, FocusRequester>,
    interactionEnabled: Boolean,
    currentPosterIndex: MutableState<Int>,
    onPosterFocused: (Int) -> Unit,
    requestPosterFocus: (Int) -> Unit,
    onReturnToCategories: () -> Unit,
    lastTouchedSeriesId: MutableState<Int?>,
    onSeriesSelected: (Int, XtreamSeries) -> Unit,
    headerTitle: String,
    headerCount: Int
) {
    // The header is taller on touch devices, 74dp against 58dp, to make room for its 36dp row.
    val posterOnlyHeaderHeight = if (touchDevice) 74.dp else 58.dp
    // In poster-only mode the header height is subtracted from the grid height. The 1dp floor
    // keeps the size positive: a 50dp box with a 74dp header gives 1dp instead of -24dp.
    val availableGridHeight =
        (maxHeight - if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp).coerceAtLeast(1.dp)
    // The 10dp removed here is the 5dp start padding plus the 5dp end padding set on the grid
    // below.
    val availableGridWidth = (maxWidth - 10.dp).coerceAtLeast(1.dp)
    val density = LocalDensity.current
    val dimensions = posterGridDimensions(
        availableGridWidth,
        availableGridHeight,
        5,
        posterOnlyMode,
        density.density
    )
    val posterHeight = dimensions.rowHeight
    // The header is drawn in the same box as the grid. The grid is pushed down by the same header
    // height, so the two never overlap.
    if (posterOnlyMode) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(posterOnlyHeaderHeight)
                .padding(start = 4.dp, top = 20.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (touchDevice) 36.dp else 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = headerTitle,
                    color = getShowsPrimaryText(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.width(12.dp))
                // Reading currentPosterIndex here makes the counter recompose whenever focus
                // moves. It is one-based, so index 0 of 42 shows "1/42".
                Text(
                    text = "${currentPosterIndex.value + 1}/$headerCount",
                    color = getShowsPrimaryText(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
    }
    val horizontalContentPadding = 5.dp
    val verticalContentPadding = 5.dp
    // The grid is given the viewport height plus the header height, and the header height is then
    // taken back as top padding. This leaves exactly dimensions.viewportHeight for the posters.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        state = gridState,
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensions.viewportHeight + if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp)
            .then(if (posterOnlyMode) Modifier.padding(top = posterOnlyHeaderHeight) else Modifier)
            .clipToBounds(),
        contentPadding = PaddingValues(
            start = horizontalContentPadding,
            top = verticalContentPadding,
            end = horizontalContentPadding,
            // Extra bottom space so the last row can scroll up to the top of the viewport.
            bottom = (dimensions.viewportHeight - posterHeight).coerceAtLeast(0.dp) + verticalContentPadding
        ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Items are keyed by seriesId so a poster keeps its state when the list changes. Lazy
        // grids require keys to be unique.
        itemsIndexed(series, key = { _, show -> show.seriesId }) { index, show ->
            val isGridLeftEdge = index % 5 == 0
            PosterCard(
                title = show.name,
                imageUrl = show.coverUrl,
                typeLabel = "TV show",
                progress = if (showContinueProgress) show.progress else null,
                isSeries = true,
                continueWatching = showContinueProgress,
                rowHeight = posterHeight,
                hideInfo = posterOnlyMode,
                focusRequester = posterFocusRequesters[index],
                onFocused = {
                    if (interactionEnabled) {
                        // Focus reports are ignored while interaction is disabled, so
                        // currentPosterIndex does not change then.
                        onPosterFocused(index)
                    }
                },
                onPrefetchAround = { },
                onKeyAction = { keyCode, event ->
                    posterOnlyMode && handleTvShowPosterDpadKey(
                        index = index,
                        keyCode = keyCode,
                        event = event,
                        series = series,
                        columns = 5,
                        isGridLeftEdge = isGridLeftEdge,
                        requestFocus = requestPosterFocus,
                        onReturnToCategories = onReturnToCategories
                    )
                },
                onClick = {
                    lastTouchedSeriesId.value = show.seriesId
                    if (posterOnlyMode) {
                        // The clicked poster's index is recorded as focused before the selection
                        // callback runs. This keeps the header counter in step with the poster
                        // that was clicked.
                        onPosterFocused(index)
                    }
                    onSeriesSelected(index, show)
                }
            )
        }
    }
}
