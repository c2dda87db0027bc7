/*
 * Draws one movie tile for a poster row: a 2:3 poster image or placeholder, a year badge, an
 * optional title strip and an optional watched-progress bar. Saved playback progress is loaded
 * once per streamId from PlaybackProgressStore. Whether any progress was found decides how much
 * row height is held back below the poster and whether the progress overlay is drawn. The card
 * tracks its own focus and calls the caller back only when interaction is enabled, while the
 * selection highlight also depends on the caller's selected flag.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

@Composable
private fun MoviePosterCard(
    movie: XtreamMovie,
    selected: Boolean,
    cardWidth: Dp,
    rowHeight: Dp,
    interactionEnabled: Boolean,
    showContinueProgress: Boolean,
    posterOnlyMode: Boolean,
    context: Context,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local focus state from onFocusChanged, kept separate from the caller-supplied selected flag.
    var focused by remember { mutableStateOf(false) }
    // Starts as null, so the first frame draws no progress overlay and reserves no progress footer
    // until the store lookup finishes.
    var savedProgress by remember { mutableStateOf<SavedPlaybackProgress?>(null) }
    // Keyed on context and streamId, so a card reused for another movie reloads its progress
    // instead of keeping the previous movie's value.
    LaunchedEffect(context, movie.streamId) {
        savedProgress = PlaybackProgressStore.getForMovie(context, movie)
    }
    // With interaction enabled, a card must be both focused and selected to show the highlight;
    // with it disabled, focus alone is enough.
    val showFocus = focused && (!interactionEnabled || selected)
    // Height taken from rowHeight before the poster is sized: 34dp or 10dp in poster-only mode
    // (with or without progress), otherwise 46dp with progress or 0dp without.
    val posterFooterReserve = if (posterOnlyMode) {
        if (showContinueProgress && savedProgress != null) 34.dp else 10.dp
    } else if (showContinueProgress && savedProgress != null) {
        46.dp
    } else {
        0.dp
    }
    val displayTitle = movie.name
    val progressFraction = savedProgress?.fraction ?: 0f
    // Clamped so a tiny fraction such as 0.004 reads "1% watched" and 0.998 reads "99% watched",
    // never 0% or 100%; with no saved progress the value is unused.
    val progressPercent = (progressFraction * 100).toInt().coerceIn(1, 99)
    Column(
        modifier = modifier
            .width(cardWidth)
            .height(rowHeight)
            .onFocusChanged {
                // Focus is recorded even when interaction is disabled, because showFocus still
                // relies on it in that case.
                focused = it.isFocused
                if (it.isFocused && interactionEnabled) onFocused()
            }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints {
            // 2:3 poster that fits both the available width and the row height left after the footer.
            val posterHeightBudget = (rowHeight - posterFooterReserve).coerceAtLeast(1.dp)
            // Example: rowHeight 240dp with a 46dp reserve gives a 194dp budget, and 194 × 2/3 ≈
            // 129.3dp; with maxWidth 150dp the poster is 129.3dp wide and 194dp tall.
            val posterWidth = minOf(maxWidth, posterHeightBudget * (2f / 3f))
            val posterHeight = posterWidth * 1.5f
            Box(
                modifier = Modifier
                    .width(posterWidth)
                    .height(posterHeight)
                    .selectionGlow(showFocus)
                    .clip(RoundedCornerShape(7.dp))
                    .background(getMoviesCardBackground())
                    .border(
                        1.dp,
                        if (showFocus) Color.White.copy(alpha = 0.45f) else getMoviesBorder(),
                        RoundedCornerShape(7.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A blank poster URL skips image loading and shows a text placeholder in the same
                // box.
                if (movie.posterUrl.isNotBlank()) {
                    AsyncImage(
                        model = movie.posterUrl,
                        contentDescription = movie.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text("MOVIE", color = getMoviesSecondaryText(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Year badge in the top-end corner, drawn only when a year string is present.
                if (movie.year.isNotBlank()) {
                    Text(
                        text = movie.year,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }

                // The title strip appears only in poster-only mode, where no text is laid out
                // below the poster.
                if (posterOnlyMode) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                bottom = if (showContinueProgress && savedProgress != null) {
                                    // Lifts the title strip above the progress overlay so the two
                                    // stack instead of overlapping.
                                    24.dp
                                } else {
                                    0.dp
                                },
                            )
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.72f))
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Marquee scrolling runs only while the highlight is shown; otherwise a
                        // long title is cut with an ellipsis on its single line.
                        Text(
                            text = displayTitle,
                            modifier = Modifier
                                .fillMaxWidth()
                                .marqueeWhen(showFocus),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
                // Needs both the caller's flag and a loaded progress record, the same condition
                // used for the footer reserve and the title offset.
                if (showContinueProgress && savedProgress != null) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.58f))
                            .padding(top = 3.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "$progressPercent% watched",
                            modifier = Modifier.padding(horizontal = 6.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                        // Small gap between the percentage text and the bar track.
                        Spacer(modifier = Modifier.height(2.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .background(Color(0xFF3A3F44)),
                        ) {
                            // Uses the raw fraction, not the clamped percent, so 0.4 fills 40% of
                            // the track width.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(progressFraction)
                                    .fillMaxHeight()
                                    .background(getMoviesOrange()),
                            )
                        }
                    }
                }
            }
        }
    }
}
