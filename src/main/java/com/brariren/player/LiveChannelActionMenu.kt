/*
 * Shows a dimmed full-screen overlay with a small options panel for one live channel. The panel
 * offers a favourite toggle and, only for non-favourites, a hide action. On entry the favourite
 * row takes focus, and OK or Enter key-up on a focused row (or a tap) runs that row's callback.
 * Back presses and taps outside the measured panel bounds call onDismiss. A one-shot flag, armed
 * by suppressInitialOkRelease, swallows the OK release that opened the menu so it cannot also
 * activate a row.
 */
package com.brariren.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These getters re-read BrarirenThemeState.palette on every access instead of capturing colours
 * once.
 */
private val LiveMenuBackground get() = BrarirenThemeState.palette.panel
private val LiveMenuItem get() = BrarirenThemeState.palette.card
private val LiveMenuOrange get() = BrarirenThemeState.palette.accent
private val LiveMenuFocusSurface get() = BrarirenThemeState.palette.focusSurface
private val LiveMenuFocusText get() = BrarirenThemeState.palette.focusText
private val LiveMenuText get() = BrarirenThemeState.palette.primaryText
private val LiveMenuSecondary get() = BrarirenThemeState.palette.secondaryText

/**
 * The row callbacks never call onDismiss themselves, so whoever supplies onToggleFavourite or
 * onHideChannel decides whether the menu closes afterwards.
 */
@Composable
fun LiveChannelActionMenu(
    channelName: String,
    suppressInitialOkRelease: Boolean = false,
    isFavourite: Boolean,
    onToggleFavourite: () -> Unit,
    onHideChannel: () -> Unit,
    onDismiss: () -> Unit
) {
    val firstFocus = remember { FocusRequester() }
    // This stays null until the panel's first layout, and while it is null every tap on the
    // overlay dismisses.
    var boxBounds by remember { mutableStateOf<Rect?>(null) }
    // Keyed on suppressInitialOkRelease, so a changed argument re-arms or clears the flag. It is
    // cleared after the first release it swallows.
    var blockLingeringOkRelease by remember(suppressInitialOkRelease) { mutableStateOf(suppressInitialOkRelease) }
    // The Unit key requests focus once on entering composition. The favourite row always exists,
    // so firstFocus is always attached.
    LaunchedEffect(Unit) { firstFocus.requestFocus() }
    BackHandler(onBack = onDismiss)

    // This snapshot is a pointerInput key, so the tap detector restarts when the panel moves. The
    // lambda itself still reads boxBounds live.
    val bounds = boxBounds
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event: KeyEvent ->
                // Swallow the release of the OK press that opened the menu so it doesn't trigger a row.
                val key = event.key
                val isOkKey = key == Key.DirectionCenter || key == Key.Enter
                // Preview runs before the rows' onKeyEvent, so a consumed release never reaches a
                // row. For example, an OK key-up arriving with the flag true returns true and
                // clears the flag, and the next OK key-up activates the focused row. Key-down
                // events always pass through.
                if (blockLingeringOkRelease && isOkKey && event.type == KeyEventType.KeyUp) {
                    blockLingeringOkRelease = false
                    true
                } else {
                    false
                }
            }
            .pointerInput(channelName, bounds) {
                detectTapGestures { offset ->
                    val currentBounds = boxBounds
                    // Offsets are in this Box's space, and the panel bounds come from
                    // boundsInParent of its direct child, so both share coordinates. Taps inside
                    // the panel are ignored here.
                    if (currentBounds == null || !currentBounds.contains(offset)) {
                        onDismiss()
                    }
                }
            }
            .background(Color(0x99000000)),
        contentAlignment = Alignment.Center
    ) {
        // onGloballyPositioned comes before background and padding, so the recorded bounds cover
        // the whole padded panel.
        Column(
            modifier = Modifier
                .width(390.dp)
                .onGloballyPositioned { coordinates -> boxBounds = coordinates.boundsInParent() }
                .background(LiveMenuBackground.copy(alpha = 0.90f), RoundedCornerShape(14.dp))
                .padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The channel name is kept to a single line and cut with an ellipsis.
            Text(
                text = channelDisplayName(channelName),
                color = LiveMenuText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Channel options",
                color = LiveMenuSecondary,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(18.dp))

            // The label flips with isFavourite, but the same callback toggles either way.
            LiveChannelMenuRow(
                text = if (isFavourite) "Remove from Favourites" else "Add to Favourites",
                focusRequester = firstFocus,
                onClick = onToggleFavourite
            )
            // With no requester, this row is reached only by D-pad navigation or a tap.
            if (!isFavourite) {
                Spacer(modifier = Modifier.height(8.dp))
                LiveChannelMenuRow(
                    text = "Hide Channel",
                    focusRequester = null,
                    onClick = onHideChannel
                )
            }
        }
    }
}

/**
 * Focus state drives both the row colours and the text weight. Activation happens on tap or on
 * OK/Enter key-up.
 */
@Composable
private fun LiveChannelMenuRow(
    text: String,
    focusRequester: FocusRequester?,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // The requester is chained only when one is given.
    val modifier = Modifier
        .fillMaxWidth()
        .height(52.dp)
        .let { base -> if (focusRequester != null) base.focusRequester(focusRequester) else base }

    Box(
        modifier = modifier
            .background(
                if (focused) LiveMenuFocusSurface.copy(alpha = 0.90f) else LiveMenuItem.copy(alpha = 0.90f),
                RoundedCornerShape(8.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .pointerInput(Unit) { detectTapGestures { onClick() } }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                    onClick()
                    true
                } else false
            }
            .focusable()
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Unfocused text is fixed white rather than the palette's primary text colour.
        Text(
            text = text,
            color = if (focused) LiveMenuFocusText else Color.White,
            fontSize = 14.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium
        )
    }
}
