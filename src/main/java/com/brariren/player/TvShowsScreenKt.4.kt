/*
 * Renders one focusable series poster for a TV-style grid and turns saved resume progress, loaded
 * in the background, into a 0 to 1 fraction drawn over the poster. D-pad arrows become move
 * callbacks on key-down, and centre or Enter selects on key-up. Pointer input goes to a handler
 * built from the same focus flag. That flag is written by the focus listener and read by the
 * highlight, the pointer handler and the title styling. Poster-only mode drops the title row below
 * the poster.
 */
package com.brariren.player

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Poster card for a TV show, covering its focus, key and tap handling, its resume progress and its title.
@Composable
private fun TvShowPosterCard(
    series: XtreamSeries,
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
    onSelected: () -> Unit
) {
    val context = LocalContext.current
    // Touch detection is remembered per context so it is not recomputed on every recomposition; on
    // touch devices the focus highlight is never shown, even when the card holds focus.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    val focused = remember { mutableStateOf(false) }
    val showFocus = isCardFocused(focused) && !isTouchDevice
    val displayTitle = vodDisplayTitle(series.name)
    // Keyed on the series id and the progress flag, so a card reused for another series starts
    // again from null instead of keeping the earlier series' progress.
    val savedProgress = remember(series.seriesId, showContinueProgress) { mutableStateOf<SavedSeriesResumeProgress?>(null) }
    // Reloads whenever the series or the flag changes; with progress turned off the state is set
    // to null, which leaves the fraction below at 0.
    LaunchedEffect(series.seriesId, showContinueProgress) {
        setSavedProgress(
            savedProgress,
            if (showContinueProgress) {
                PlaylistSettings.getSeriesResumeProgress(context, series.seriesId)
            } else {
                null
            }
        )
    }
    val savedProgressValue = savedProgressOf(savedProgress)
    // Example: position 30000 ms of a 120000 ms duration gives 0.25; a zero or negative duration
    // gives 0 with no division, and a position past the end is clamped to 1.
    val progressFraction =
        if (savedProgressValue == null || savedProgressValue.durationMs <= 0L) {
            0f
        } else {
            (savedProgressValue.positionMs.toFloat() / savedProgressValue.durationMs.toFloat()).coerceIn(0f, 1f)
        }
    val cardModifier = Modifier
        .fillMaxWidth()
        .height(rowHeight)
        .focusRequester(focusRequester)
    // The remembered lambdas keep the modifier chain stable across recompositions and are rebuilt
    // only when their inputs change.
    val onFocusChanged = remember(interactionEnabled, onFocused) {
        { state: FocusState ->
            onCardFocusChanged(interactionEnabled, onFocused, focused, state)
        }
    }
    val onKeyEvent = remember(onMovePrevious, onMoveNext, onMoveUp, onMoveDown, onSelected) {
        { event: KeyEvent ->
            when {
                // Each arrow key is consumed on both key-down and key-up, so default focus
                // traversal never moves focus on its own; only key-down fires the callback, so one
                // press moves once.
                event.key == Key.DirectionLeft -> {
                    if (event.type == KeyEventType.KeyDown) onMovePrevious.invoke()
                    true
                }

                event.key == Key.DirectionRight -> {
                    if (event.type == KeyEventType.KeyDown) onMoveNext.invoke()
                    true
                }

                event.key == Key.DirectionUp -> {
                    if (event.type == KeyEventType.KeyDown) onMoveUp.invoke()
                    true
                }

                event.key == Key.DirectionDown -> {
                    if (event.type == KeyEventType.KeyDown) onMoveDown.invoke()
                    true
                }

                // Selection fires only on key-up, and a key-down of centre or Enter falls through
                // to the last branch unconsumed.
                event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                    onSelected.invoke()
                    true
                }

                else -> false
            }
        }
    }
    // The pointer handler is given the focus flag itself, not its current value, so it can read
    // whether the card is focused when a tap arrives.
    val pointerHandler = remember(interactionEnabled, posterOnlyMode, isTouchDevice, onSelected, onTapped) {
        tvShowPosterPointerHandler(interactionEnabled, posterOnlyMode, isTouchDevice, onSelected, onTapped, focused)
    }
    Column(
        modifier = cardModifier
            .onFocusChanged(onFocusChanged)
            .onKeyEvent(onKeyEvent)
            .pointerInput(series.seriesId, interactionEnabled, isCardFocused(focused), posterOnlyMode, pointerInputHandler = pointerHandler)
            .focusable(enabled = interactionEnabled),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The footer height depends on poster-only mode and is passed into the poster box with the
        // row height.
        val footerHeight = posterFooterHeight(posterOnlyMode)

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
            content = { posterCardBoxContent(rowHeight, footerHeight, showFocus, series, posterOnlyMode, showContinueProgress, savedProgress, displayTitle, progressFraction, this) }
        )

        // The title takes 5 dp of spacing plus an 18 dp single line; it scrolls as a marquee and
        // turns bold white only while the highlight is shown, and is clipped otherwise.
        if (!posterOnlyMode) {
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = displayTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .marqueeWhen(showFocus),
                color = if (showFocus) Color.White else ShowsPrimaryText,
                fontSize = 12.sp,
                fontWeight = if (showFocus) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = 14.sp,
                softWrap = false,
                overflow = TextOverflow.Clip,
                maxLines = 1
            )
        }
    }
}
