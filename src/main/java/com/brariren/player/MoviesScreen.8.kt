/*
 * Renders a five-column, key-navigable grid of movie posters sized to its enclosing box, with an
 * optional header above it. Box constraints, minus the header and side margin, go to
 * posterGridDimensions; its rowHeight and viewportHeight then set the card height, the grid height
 * and the bottom padding. Focus is shared through MutableState: a card that gains focus writes
 * currentPosterIndex, which the header counter and each card's isCurrent flag read back. A click
 * writes lastTouchedMovieId before it reports the movie. Left in the first column and Right within
 * a row are intercepted; other keys go to default focus handling.
 */
package com.brariren.player

import androidx.compose.foundation.focusable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Poster grid viewport: its header row, the grid sizing and the movie item set.
@Composable
fun BoxWithConstraintsScope.MoviePosterGrid(
    touchDevice: Boolean,
    posterOnlyMode: Boolean,
    gridState: LazyGridState,
    movies: List<XtreamMovie>,
    showContinueProgress: Boolean,
    posterFocusRequesters: Map<Int, FocusRequester>,
    interactionEnabled: Boolean,
    currentPosterIndex: MutableState<Int>,
    onPosterFocused: (Int) -> Unit,
    requestPosterFocus: (Int) -> Unit,
    onReturnToCategories: () -> Unit,
    lastTouchedMovieId: MutableState<Int?>,
    onMovieSelected: (XtreamMovie) -> Unit,
    headerTitle: String,
    headerCount: Int
) {
    // Touch devices get the taller header so its 36dp inner row fits below the 20dp top padding;
    // other devices use a 20dp row.
    val posterOnlyHeaderHeight = if (touchDevice) 74.dp else 58.dp
    // Clamping keeps the height positive on very short boxes: a 50dp box in non-touch poster-only
    // mode gives 50 - 58 = -8dp, which becomes 1dp.
    val availableGridHeight = (maxHeight - if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp).coerceAtLeast(1.dp)
    // The 10dp reserve equals the grid's 5dp start plus 5dp end content padding.
    val availableGridWidth = (maxWidth - 10.dp).coerceAtLeast(1.dp)
    val density = LocalDensity.current
    // The column count 5 must stay equal to GridCells.Fixed(5) and to the index % 5 checks in the
    // key handler; change them together.
    val dimensions = posterGridDimensions(availableGridWidth, availableGridHeight, 5, posterOnlyMode, density.density)
    val posterRowHeight = dimensions.rowHeight
    if (posterOnlyMode) {
        // Poster-only mode shows a header above the grid; the grid is pushed down by its height
        Row(modifier = Modifier.fillMaxWidth().height(posterOnlyHeaderHeight).padding(start = 4.dp, top = 20.dp, end = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Row(modifier = Modifier.fillMaxWidth().height(if (touchDevice) 36.dp else 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(headerTitle, modifier = Modifier.weight(1f), color = getMoviesPrimaryText(), fontSize = 17.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(modifier = Modifier.width(12.dp))
                // The counter is one-based, so focus on index 0 shows 1/headerCount. headerCount
                // is passed in separately and is not taken from movies.size.
                Text("${currentPosterIndex.value + 1}/$headerCount", color = getMoviesPrimaryText(), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
    // The header height is added to the grid height and then taken back as top padding, so the
    // visible grid area stays exactly viewportHeight.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxWidth().height(dimensions.viewportHeight + if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp).then(if (posterOnlyMode) Modifier.padding(top = posterOnlyHeaderHeight) else Modifier).clipToBounds(),
        state = gridState,
        // Extra bottom padding lets the last row scroll up to the top of the viewport
        contentPadding = PaddingValues(start = 5.dp, top = 5.dp, end = 5.dp, bottom = (dimensions.viewportHeight - posterRowHeight).coerceAtLeast(0.dp) + 5.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by streamId so each card's state follows its movie when the list
        // changes; lazy grid keys must be unique, so streamIds in movies must not repeat.
        items(count = movies.size, key = { index -> movies[index].streamId }) { index ->
            val movie = movies[index]
            // A card is attached to a FocusRequester only when posterFocusRequesters has an entry
            // for its index.
            MoviePosterCard(
                movie = movie,
                posterHeight = posterRowHeight,
                progressPercent = if (showContinueProgress) movie.progressPercent else null,
                isCurrent = currentPosterIndex.value == index,
                isLastTouched = lastTouchedMovieId.value == movie.streamId,
                showTitle = !posterOnlyMode,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(posterRowHeight)
                    .then(posterFocusRequesters[index]?.let { Modifier.focusRequester(it) } ?: Modifier)
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            // The shared index is set before the callback, so the header and
                            // isCurrent already reflect the new focus when onPosterFocused runs.
                            currentPosterIndex.value = index
                            onPosterFocused(index)
                        }
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only KeyDown is acted on, so each press triggers one move and key-up
                            // passes through.
                            false
                        } else if (event.key == Key.DirectionLeft && index % 5 == 0) {
                            // Leaving the first grid column returns focus to the category list
                            onReturnToCategories()
                            // Consuming the event stops default focus search from also moving; for
                            // example, indices 0, 5 and 10 are first-column cards.
                            true
                        } else if (event.key == Key.DirectionRight && index % 5 != 4 && index + 1 < movies.size) {
                            // Index 7 moves to 8, but index 9 is the last column and falls
                            // through. With 13 movies, index 12 also falls through because 13 is
                            // not less than 13.
                            requestPosterFocus(index + 1)
                            true
                        } else {
                            // Up, Down, Enter and other keys fall through to default handling.
                            false
                        }
                    }
                    .focusable(enabled = interactionEnabled),
                onClick = {
                    lastTouchedMovieId.value = movie.streamId
                    onMovieSelected(movie)
                }
            )
        }
    }
}
