/*
 * Shows a themed dialog after a stream fails, offering Retry and Close buttons wired to the
 * caller's callbacks. A tap outside or a back press also calls onDismiss. On first composition,
 * focus moves to Retry through a remembered FocusRequester, so keyboard or remote users land
 * there. Each button tracks its own focus to switch between theme focus colours and fixed
 * defaults.
 */
package com.brariren.player

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color

@Composable
fun PlaybackErrorPrompt(
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition, because the LaunchedEffect below
    // asks it for focus once the Retry button carries it.
    val retryFocus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PlaybackErrorChoiceButton(
                label = "Retry",
                modifier = Modifier.focusRequester(retryFocus),
                onClick = onRetry,
            )
            // Put focus on the retry button as soon as the dialog appears. The effect sits in the
            // dialog's own composition, so the requester is attached when it runs.
            LaunchedEffect(Unit) { retryFocus.requestFocus() }
        },
        dismissButton = { PlaybackErrorChoiceButton(label = "Close", onClick = onDismiss) },
        title = { Text("Playback error") },
        text = { Text("The stream could not be played.") },
        containerColor = BrarirenThemeState.palette.raisedSurface,
        titleContentColor = BrarirenThemeState.palette.primaryText,
        textContentColor = BrarirenThemeState.palette.secondaryText,
    )
}

@Composable
private fun PlaybackErrorChoiceButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) BrarirenThemeState.palette.focusSurface else Color(0xFF292D31),
            contentColor = if (focused) BrarirenThemeState.palette.focusText else Color.White,
        ),
    ) {
        Text(label)
    }
}
