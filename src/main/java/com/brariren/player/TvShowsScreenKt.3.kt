/*
 * Draws one row of a TV-show category list that is driven by a remote's D-pad, by touch or by
 * pointer. The row's own focus state decides its highlight and text styling. Directional keys,
 * activation and long-press gestures are turned into the caller's callbacks. A coroutine timer,
 * kept across recompositions, tells a held Center/Enter key from a short press. Every handler is a
 * no-op while interaction is disabled.
 */
package com.brariren.player

import android.content.Context
import android.view.ViewConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun TvShowCategoryItem(
    category: TvBrowseCategory,
    textScale: Float,
    selected: Boolean,
    focusRequester: FocusRequester?,
    interactionEnabled: Boolean,
    isRestricted: Boolean,
    allowLongPress: Boolean,
    onLongPress: (Boolean) -> Unit,
    onFocused: () -> Unit,
    onBlurred: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveLeft: () -> Unit,
    onActivated: () -> Unit
) {
    val context: Context = LocalContext.current
    // Touch devices never show the focus highlight, even when the row holds focus, so `showFocus`
    // is the flag that drives styling rather than `focused`.
    val isTouchDevice = remember(context) { context.isTouchPlaybackDevice() }
    val coroutineScope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    val showFocus = focused && !isTouchDevice
    // The job and the triggered flag live in remembered state, so a press that spans several
    // recompositions still sees the same timer.
    val longPressJob = remember { mutableStateOf<Job?>(null) }
    val longPressTriggered = remember { mutableStateOf(false) }
    val base = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .then(focusRequester?.let { requester -> Modifier.focusRequester(requester) } ?: Modifier)

    // Focus wins over selection: a row that is both focused and selected gets the focus surface.
    val backgroundColor = when {
        showFocus -> getShowsFocusSurface()
        selected -> getShowsSelectedSurface()
        else -> Color.Transparent
    }
    val focusModifier = base
        .background(backgroundColor, RoundedCornerShape(6.dp))
        .onFocusChanged { state: FocusState ->
            if (!interactionEnabled) return@onFocusChanged
            val wasFocused = focused
            focused = state.isFocused
            if (state.isFocused) {
                onFocused()
            } else if (wasFocused) {
                onBlurred()
                longPressJob.value?.cancel()
                longPressJob.value = null
                longPressTriggered.value = false
            }
        }
        .onKeyEvent { event ->
            if (!interactionEnabled) return@onKeyEvent false
            // Directional keys are consumed on both down and up, which keeps the default focus
            // search from moving focus. The callbacks run only on KeyDown, so auto-repeat while
            // the key is held calls them again.
            when (event.key) {
                Key.DirectionLeft -> {
                    if (event.type == KeyEventType.KeyDown) onMoveLeft()
                    true
                }
                Key.DirectionUp -> {
                    if (event.type == KeyEventType.KeyDown) onMoveUp()
                    true
                }
                Key.DirectionDown -> {
                    if (event.type == KeyEventType.KeyDown) onMoveDown()
                    true
                }
                Key.DirectionRight -> {
                    if (event.type == KeyEventType.KeyDown) onMoveRight()
                    true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // Center/Enter activates on release, or fires the long-press action when held.
                    if (!allowLongPress) {
                        if (event.type == KeyEventType.KeyUp) onActivated()
                        return@onKeyEvent true
                    }
                    when (event.type) {
                        KeyEventType.KeyDown -> {
                            // Auto-repeat sends more KeyDown events while the key is held. The
                            // null check keeps them from restarting the timer, so the hold is
                            // timed from the first press.
                            if (longPressJob.value == null) {
                                longPressTriggered.value = false
                                longPressJob.value = coroutineScope.launch {
                                    // If the system timeout is 500 ms, holding for 600 ms fires
                                    // the long-press action and the later release does nothing,
                                    // while a 300 ms press cancels the job and activates.
                                    delay(ViewConfiguration.getLongPressTimeout().toLong())
                                    longPressTriggered.value = true
                                    // `true` marks a key-driven long press; the pointer path
                                    // passes `false`.
                                    onLongPress(true)
                                }
                            }
                        }
                        KeyEventType.KeyUp -> {
                            longPressJob.value?.cancel()
                            longPressJob.value = null
                            if (!longPressTriggered.value) {
                                onActivated()
                            }
                            longPressTriggered.value = false
                        }
                    }
                    true
                }
                else -> false
            }
        }
        .pointerInput(interactionEnabled, allowLongPress, category.id) {
            if (!interactionEnabled) return@pointerInput
            // A long press with `allowLongPress` false is still taken by `detectTapGestures` as a
            // long press, so it calls neither callback rather than counting as a tap.
            detectTapGestures(
                onLongPress = {
                    if (allowLongPress) {
                        onLongPress(false)
                    }
                },
                onTap = { onActivated() }
            )
        }
        .focusable(interactionEnabled)
        .padding(horizontal = 11.dp)

    Box(
        modifier = focusModifier,
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1 lets the name take the leftover width, so the lock icon stays at the end.
            // Long names clip, or scroll while focused.
            Text(
                text = category.name,
                modifier = Modifier.weight(1f).marqueeWhen(showFocus),
                color = if (showFocus) getShowsFocusText() else getShowsPrimaryText(),
                fontSize = (13f * textScale).sp,
                fontWeight = if (showFocus || selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            )
            if (isRestricted) {
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "🔒",
                    fontSize = (11f * textScale).sp
                )
            }
        }
    }
}
