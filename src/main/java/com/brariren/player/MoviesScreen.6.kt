/*
 * Draws one selectable category row for a browse list and turns focus, D-pad keys and touch
 * gestures into the caller's callbacks. The parent owns selection, the optional FocusRequester and
 * every action. The row keeps only its own focus flag and the long-press bookkeeping. Arrow keys
 * fire their move callback on KeyDown, and Center/Enter becomes either a timed long press or a
 * plain activation on KeyUp. On touch devices the focus highlight is suppressed, and taps and long
 * presses come from pointer gestures instead.
 */
package com.brariren.player

import android.view.ViewConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

// One category row with TV focus styling, long-press and D-pad key handling.
@Composable
private fun MovieCategoryItem(
    category: MovieBrowseCategory,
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
    onActivated: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the context, so the device check runs once per context rather than on every
    // recomposition.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    // The scope is tied to this composition, so a pending long-press timer is cancelled when the
    // row leaves the screen.
    val scope = rememberCoroutineScope()
    var isFocused by remember { mutableStateOf(false) }
    // Focus styling needs both focus and a non-touch device, so a touch device shows at most the
    // selected surface.
    val showTvFocusStyle = isFocused && !isTouchDevice
    // Holds the pending long-press timer so KeyUp or blur can cancel it before it fires.
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    // Tells the KeyUp handler whether the timer already fired, so one press never yields both a
    // long press and an activation.
    var longPressTriggered by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxWidth()
            .height(40.dp)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .background(
                when {
                    // Focus wins over selection: a row that is both focused and selected on a TV
                    // shows the focus surface.
                    showTvFocusStyle -> MoviesFocusSurface
                    selected -> MoviesSelectedSurface
                    else -> Color.Transparent
                },
                RoundedCornerShape(6.dp),
            )
            .onFocusChanged {
                if (!interactionEnabled) return@onFocusChanged
                if (it.isFocused) {
                    isFocused = true
                    // Cleared on gaining focus so that a trigger left from an earlier press cannot
                    // swallow the next activation.
                    longPressTriggered = false
                    onFocused()
                } else {
                    isFocused = false
                    // Cancelling on blur stops a long press from firing for a row that no longer
                    // has focus.
                    longPressJob?.cancel()
                    longPressJob = null
                    longPressTriggered = false
                    onBlurred()
                }
            }
            .onKeyEvent { ev ->
                if (!interactionEnabled) return@onKeyEvent false
                // Handled keys return true for every event type, so the matching KeyUp does not
                // bubble to other handlers, while actions run only on KeyDown and fire once per
                // press.
                when (ev.key) {
                    Key.DirectionLeft -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveLeft()
                        true
                    }
                    Key.DirectionUp -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveDown()
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        // First press starts the long-press timer; key repeats are swallowed.
                        if (allowLongPress && ev.type == KeyEventType.KeyDown &&
                            ev.nativeKeyEvent.repeatCount == 0
                        ) {
                            // Any earlier timer is cancelled first, so only one can be pending at
                            // a time.
                            longPressJob?.cancel()
                            longPressJob = scope.launch {
                                // Waits the system long-press timeout. If KeyUp arrives first, the
                                // job is cancelled and the press counts as an activation.
                                delay(ViewConfiguration.getLongPressTimeout().toLong())
                                longPressTriggered = true
                                // Passes true for a key-driven long press. The touch path passes
                                // false.
                                onLongPress(true)
                            }
                            true
                        } else when {
                            // KeyDown with long press disallowed, or a repeat, is consumed with no
                            // action, so activation waits for KeyUp.
                            ev.type == KeyEventType.KeyDown -> true
                            ev.type == KeyEventType.KeyUp -> {
                                // With a 500 ms timeout, holding for 600 ms gives only
                                // onLongPress(true). Releasing at 200 ms cancels the timer and
                                // calls onActivated.
                                if (longPressTriggered) {
                                    longPressJob?.cancel()
                                    longPressJob = null
                                    longPressTriggered = false
                                } else {
                                    longPressJob?.cancel()
                                    longPressJob = null
                                    onActivated()
                                }
                                true
                            }
                            else -> true
                        }
                    }
                    Key.DirectionRight -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveRight()
                        true
                    }
                    else -> false
                }
            }
            .pointerInput(interactionEnabled, allowLongPress, category.id) {
                // The keys restart gesture detection when they change. When interaction is
                // disabled, no detector is installed, so touches are ignored.
                if (!interactionEnabled) return@pointerInput
                // A touch long press reaches onLongPress(false) only when allowed. A short tap
                // always activates the row.
                detectTapGestures(
                    onLongPress = {
                        if (allowLongPress) onLongPress(false)
                    },
                    onTap = { onActivated() },
                )
            }
            .focusable(interactionEnabled)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all the remaining width so the lock glyph stays visible.
            // The name is kept to one clipped line, with marqueeWhen applied while focus styling
            // is shown.
            Text(
                category.name,
                modifier = Modifier.weight(1f).marqueeWhen(showTvFocusStyle),
                color = if (showTvFocusStyle) MoviesFocusText else MoviesPrimaryText,
                fontSize = (13f * textScale).sp,
                fontWeight = if (showTvFocusStyle || selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
            // Restricted categories get a lock glyph after a 6 dp gap. Its size scales with
            // textScale from an 11 sp base, against the name's 13 sp.
            if (isRestricted) {
                Spacer(Modifier.width(6.dp))
                Text("🔒", fontSize = (11f * textScale).sp)
            }
        }
    }
}
