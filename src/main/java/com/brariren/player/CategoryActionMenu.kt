/*
 * Shows a dimmed full-screen overlay with a panel naming a category and offering two actions, Hide
 * and Restrict, for D-pad or touch input. Focus lands on the Hide row whenever the category
 * changes, and the two rows pass focus between each other explicitly so focus cannot leave the
 * panel. The outer box intercepts left/right keys and, when asked, the OK key still held from
 * opening the menu. Back or a tap outside the panel calls onDismiss, while a row runs its action
 * on OK key-up or tap.
 */
package com.brariren.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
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
 * These are getters, so the palette is read from BrarirenThemeState on every access rather than
 * captured once when the file loads.
 */
private val categoryMenuBackground get() = BrarirenThemeState.palette.panel
private val categoryMenuItem get() = BrarirenThemeState.palette.card
private val categoryMenuFocusSurface get() = BrarirenThemeState.palette.focusSurface
private val categoryMenuFocusText get() = BrarirenThemeState.palette.focusText
private val categoryMenuText get() = BrarirenThemeState.palette.primaryText
private val categoryMenuSecondary get() = BrarirenThemeState.palette.secondaryText

@Composable
fun CategoryActionMenu(
    categoryName: String,
    suppressInitialOkRelease: Boolean = false,
    onHideCategory: () -> Unit,
    onRestrictCategory: () -> Unit,
    onDismiss: () -> Unit
) {
    val hideFocusRequester = remember { FocusRequester() }
    val restrictFocusRequester = remember { FocusRequester() }
    // Holds the panel's rectangle in the overlay's coordinates, set after layout. While it is
    // still null, `menuBounds?.contains(offset) != true` holds for every tap, so any tap
    // dismisses.
    var menuBounds by remember { mutableStateOf<Rect?>(null) }
    // Swallows OK presses until the key that opened the menu has been released.
    var suppressOkUntilRelease by remember(categoryName, suppressInitialOkRelease) {
        mutableStateOf(suppressInitialOkRelease)
    }

    // Keyed on categoryName, so focus returns to Hide for each new category. runCatching drops any
    // exception from requestFocus, so a failed focus request cannot crash the composable.
    LaunchedEffect(categoryName) { hideFocusRequester.runCatching { requestFocus() } }
    BackHandler(onBack = onDismiss)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .onPreviewKeyEvent { event ->
                val movesHorizontally = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
                val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter
                when {
                    movesHorizontally -> true
                    // Example: the menu opens from an OK long-press with the flag true. The held
                    // key's KeyUp is swallowed here and clears the flag, so no row fires. The next
                    // OK press then reaches the focused row, which clicks on KeyUp.
                    isOk && suppressOkUntilRelease ->
                        true.also { if (event.type == KeyEventType.KeyUp) suppressOkUntilRelease = false }
                    else -> false
                }
            }
            .pointerInput(categoryName, menuBounds) {
                // Restarted when menuBounds changes so the tap check uses current bounds. The
                // Column is a direct child of this Box, so boundsInParent and the tap offset share
                // coordinates. Taps inside the panel but off a row do nothing.
                detectTapGestures(onTap = { offset -> if (menuBounds?.contains(offset) != true) onDismiss() })
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(390.dp)
                .onGloballyPositioned { menuBounds = it.boundsInParent() }
                .background(categoryMenuBackground.copy(alpha = 0.9f), RoundedCornerShape(14.dp))
                .padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = categoryName,
                color = categoryMenuText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Category options",
                color = categoryMenuSecondary,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(18.dp))
            // Top row: its up target is null, which becomes Cancel in CategoryMenuRow, so Up stays
            // on Hide.
            CategoryMenuRow(
                text = "Hide Category",
                focusRequester = hideFocusRequester,
                upFocusRequester = null,
                downFocusRequester = restrictFocusRequester,
                onClick = onHideCategory
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Bottom row: its down target is null, so Down cannot move past Restrict.
            CategoryMenuRow(
                text = "Restrict Category",
                focusRequester = restrictFocusRequester,
                upFocusRequester = hideFocusRequester,
                downFocusRequester = null,
                onClick = onRestrictCategory
            )
        }
    }
}

/**
 * A single selectable row. Its background and text colours follow its own focus state.
 */
@Composable
private fun CategoryMenuRow(
    text: String,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .focusRequester(focusRequester)
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
                up = upFocusRequester ?: FocusRequester.Cancel
                down = downFocusRequester ?: FocusRequester.Cancel
            }
            .background(
                if (focused) categoryMenuFocusSurface.copy(alpha = 0.9f) else categoryMenuItem.copy(alpha = 0.9f),
                RoundedCornerShape(8.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { event ->
                when {
                    // Up and Down are also handled manually and consumed. A missing neighbour
                    // makes the key a consumed no-op.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp ->
                        true.also { upFocusRequester?.runCatching { requestFocus() } }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown ->
                        true.also { downFocusRequester?.runCatching { requestFocus() } }
                    // Left/Right KeyDown is consumed here as a second guard behind the overlay's
                    // preview handler.
                    event.type == KeyEventType.KeyDown &&
                        (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) -> true
                    // OK acts on KeyUp only, while OK KeyDown falls through as unconsumed. This
                    // pairs with the overlay's suppression, which releases on KeyUp, so a press
                    // must both start and end while the row is focused.
                    event.type == KeyEventType.KeyUp &&
                        (event.key == Key.DirectionCenter || event.key == Key.Enter) -> true.also { onClick() }
                    else -> false
                }
            }
            .pointerInput(text) { detectTapGestures(onTap = { onClick() }) }
            .focusable()
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = text,
            color = if (focused) categoryMenuFocusText else Color.White,
            fontSize = 14.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium
        )
    }
}
