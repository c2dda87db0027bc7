/*
 * Draws one movie poster card for a grid that works with both a D-pad remote and touch. When
 * continue-watching is on, the card loads the saved playback position for its stream, turns it
 * into a fraction and a percent, and lays a red bar and a percent label over the poster. Focus,
 * key and tap events go to callbacks from the caller, which owns grid navigation and selection.
 * The poster fills the row height minus a footer kept for the title, and shows the title's
 * initials when the movie has no image URL.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
private fun MoviePosterCard(
    movie: XtreamMovie,
    showContinueProgress: Boolean,
    rowHeight: Dp,
    focusRequester: FocusRequester,
    interactionEnabled: Boolean,
    posterOnlyMode: Boolean,
    onFocused: () -> Unit,
    onMovePrevious: () -> Unit,
    onMoveNext: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onTapped: () -> Unit,
    onSelected: () -> Unit,
) {
    val context = LocalContext.current
    // Device detection is remembered per context, so it runs once instead of on every
    // recomposition.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    var isFocused by remember { mutableStateOf(false) }
    // Focus highlights (yellow initials, a bold white scrolling title) are off on touch devices
    // even while the card holds focus.
    val showFocusOverlays = isFocused && !isTouchDevice
    val title = vodDisplayTitle(movie.name)
    val streamId = movie.streamId
    // Keyed on the stream and the flag, so a card reused for another movie starts from null and
    // does not briefly show the previous movie's progress.
    var savedProgress by remember(streamId, showContinueProgress) { mutableStateOf<SavedPlaybackProgress?>(null) }
    // Runs again whenever either key changes; with continue progress off it clears any loaded
    // value, which hides the overlay.
    LaunchedEffect(streamId, showContinueProgress) {
        savedProgress = if (showContinueProgress) {
            PlaylistSettings.getMovieProgress(context, streamId)
        } else {
            null
        }
    }
    val progress = savedProgress
    // A missing record or a duration of zero or less gives 0 and avoids a division by zero. For
    // example, a position of 45 minutes in 90 gives 0.5, and a position past the end is clamped to
    // 1.
    val progressFraction = if (progress == null || progress.durationMs <= 0L) {
        0f
    } else {
        (progress.positionMs.toFloat() / progress.durationMs.toFloat()).coerceIn(0f, 1f)
    }
    // Truncates rather than rounds, so 0.999 shows as 99%.
    val progressPercent = (progressFraction * 100f).toInt()

    val focusModifier = Modifier
        .fillMaxWidth()
        .height(rowHeight)
        .focusRequester(focusRequester)
        .onFocusChanged {
            val focused = it.isFocused
            // While interaction is disabled, gaining focus is ignored: there is no highlight and
            // onFocused is not called. Losing focus still clears the flag.
            if (focused && !interactionEnabled) return@onFocusChanged
            isFocused = focused
            if (interactionEnabled && focused) onFocused()
        }
        // Directional keys move on key down; center/enter selects on key up.
        .onKeyEvent {
            // All four arrow keys are consumed on both down and up, so default focus search never
            // moves focus and only the caller's callbacks decide where focus goes. Unhandled keys
            // return false and propagate.
            when {
                it.key == Key.DirectionLeft -> {
                    if (it.type == KeyEventType.KeyDown) onMovePrevious()
                    true
                }

                it.key == Key.DirectionRight -> {
                    if (it.type == KeyEventType.KeyDown) onMoveNext()
                    true
                }

                it.key == Key.DirectionUp -> {
                    if (it.type == KeyEventType.KeyDown) onMoveUp()
                    true
                }

                it.key == Key.DirectionDown -> {
                    if (it.type == KeyEventType.KeyDown) onMoveDown()
                    true
                }

                // Center and Enter act only on key up; their key-down events reach the else branch
                // and are not consumed.
                it.type == KeyEventType.KeyUp && (it.key == Key.DirectionCenter || it.key == Key.Enter) -> {
                    onSelected()
                    true
                }

                else -> false
            }
        }
        .pointerInput(
            movie.streamId,
            interactionEnabled,
            isFocused,
            posterOnlyMode,
        ) {
            // isFocused, interactionEnabled and posterOnlyMode are gesture keys, so the tap
            // handler restarts with current values instead of stale ones. On touch devices, in
            // poster-only mode, or when the card is already focused, a tap selects. Otherwise the
            // first tap goes to onTapped and a later tap selects.
            detectTapGestures(
                onTap = {
                    if (!interactionEnabled) return@detectTapGestures
                    if (isTouchDevice || posterOnlyMode || isFocused) {
                        onSelected()
                    } else {
                        onTapped()
                    }
                },
            )
        }
        .focusable(enabled = interactionEnabled)

    Column(
        modifier = focusModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The footer space is taken from the row height, so the poster and title together fit
        // rowHeight.
        val footerHeight = posterFooterHeight(posterOnlyMode)
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            val cardShape = RoundedCornerShape(7.dp)
            val imageContext = LocalContext.current
            // The poster width is the smaller of the cell width and the poster height, so it is
            // never wider than tall. With a row of 200dp and a 25dp footer the poster is 175dp
            // high and at most 175dp wide.
            val availableWidth = maxWidth.coerceAtMost(rowHeight - footerHeight)
            val maxHeightWidth = rowHeight - footerHeight
            val posterWidth = availableWidth.coerceAtMost(maxHeightWidth)
            val posterHeight = rowHeight - footerHeight
            Box(
                modifier = Modifier
                    .width(posterWidth)
                    .height(posterHeight),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(cardShape),
                ) {
                    // A blank URL becomes null so the initials fallback below is used; the value
                    // is remembered per stream.
                    val imageUrl = remember(movie.streamId) { movie.imageUrl.ifBlank { null } }
                    // The request is rebuilt only when the context or URL changes, not on every
                    // recomposition.
                    val imageRequest = remember(imageContext, imageUrl) {
                        ImageRequest.Builder(imageContext)
                            .data(imageUrl)
                            .crossfade(true)
                            .build()
                    }
                    if (imageUrl != null) {
                        // Fit keeps the whole artwork visible inside the clipped rounded box and
                        // may leave empty bands.
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = title,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Initials take the place of artwork and turn yellow while the card
                            // shows focus highlights.
                            Text(
                                text = vodCoverInitials(movie.name),
                                color = if (showFocusOverlays) Color(0xFFFFDD66) else Color(0xFFBBBBBB),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Shown whenever a saved record exists, even at 0%. The state is null whenever
                    // the flag is off, so both checks agree.
                    if (showContinueProgress && savedProgress != null) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth(),
                        ) {
                            // A gap of zero and an empty stop indicator draw a plain, unbroken bar
                            // across the poster bottom.
                            LinearProgressIndicator(
                                progress = { progressFraction },
                                color = Color(0xFFE50914),
                                trackColor = Color(0x33000000),
                                gapSize = 0.dp,
                                drawStopIndicator = {},
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(5.dp),
                            )
                            // The label sits on a black strip under the bar, right-aligned, and
                            // shows the truncated percent.
                            Text(
                                text = "$progressPercent%",
                                color = Color.White,
                                textAlign = TextAlign.End,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.Black)
                                    .padding(
                                        start = 6.dp,
                                        end = 6.dp,
                                        top = 2.dp,
                                        bottom = 3.dp,
                                    ),
                            )
                        }
                    }
                }
            }
        }
        // Poster-only mode drops both the spacer and the title, and posterFooterHeight is given
        // the same flag, so the poster grows into that space.
        if (!posterOnlyMode) {
            Spacer(modifier = Modifier.height(5.dp))
            // Kept to one line with no wrapping and clipped overflow; only the focused card on a
            // non-touch device scrolls its title through marqueeWhen.
            Text(
                text = title,
                color = if (showFocusOverlays) Color.White else getMoviesPrimaryText(),
                fontSize = 12.sp,
                fontWeight = if (showFocusOverlays) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .marqueeWhen(showFocusOverlays),
            )
        }
    }
}
