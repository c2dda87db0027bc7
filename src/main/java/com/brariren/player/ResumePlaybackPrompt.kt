/*
 * Shows a full-screen dimmed backdrop with a centered card that offers to resume playback from a
 * saved position or start from the beginning, while Back cancels. The prompt holds no state of its
 * own beyond focus, and every outcome is passed back through the three callbacks.
 * ResumeChoiceButton draws each option and recolors itself from its own focus flag.
 * formatResumePosition turns the millisecond position into clock text, which is used in both the
 * message line and the Resume label. All colors are read through getters on
 * BrarirenThemeState.palette, so they follow whichever palette is current when the prompt composes.
 */
package com.brariren.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen prompt asking whether to resume playback from a saved position.
 *
 * • "Resume" button     → resume from [positionMs]
 * • "Start Over" button → play from 0:00
 * • Back                → cancel
 *
 * The Resume button is auto-focused via FocusRequester.
 */
@Composable
fun ResumePlaybackPrompt(
    title: String,
    positionMs: Long,
    onResume: () -> Unit,
    onStartOver: () -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered so that recomposition keeps the same requester instance that is attached to the
    // Resume button.
    val resumeFocusRequester = remember { FocusRequester() }

    // The Unit key makes this run once, when the prompt enters composition. Effects run after
    // composition, so the requester is already attached to the Resume button when focus is
    // requested, and a remote's OK press resumes straight away.
    LaunchedEffect(Unit) {
        resumeFocusRequester.requestFocus()
    }

    // While the prompt is in composition, Back calls onCancel instead of the default back
    // behavior.
    BackHandler(onBack = onCancel)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(resumeBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(470.dp)
                .background(resumeCard, RoundedCornerShape(14.dp))
                .border(1.dp, resumeBorder, RoundedCornerShape(14.dp))
                .padding(horizontal = 34.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Continue Watching",
                color = resumeOrange,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = title,
                color = resumeText,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "You stopped at ${formatResumePosition(positionMs)}.",
                color = resumeSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(26.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only this button receives the requester, so it is the one that holds focus when
                // the prompt first appears.
                ResumeChoiceButton(
                    text = "▶  Resume ${formatResumePosition(positionMs)}",
                    focusRequester = resumeFocusRequester,
                    onClick = onResume,
                )

                // This button has no requester, so it is reached only by moving focus from Resume.
                ResumeChoiceButton(
                    text = "↺  Start Over",
                    onClick = onStartOver,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Press Back to cancel.",
                color = resumeSecondary,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun ResumeChoiceButton(
    text: String,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Each button keeps its own focus flag. onFocusChanged updates it, and the flag picks both the
    // container and text colors.
    var focused by remember { mutableStateOf(false) }
    // The requester is attached only when one is passed. Either way, onFocusChanged is chained
    // onto the resulting modifier below.
    val modifier = if (focusRequester != null) {
        Modifier.focusRequester(focusRequester)
    } else {
        Modifier
    }

    // When focused, the button uses the palette's focus surface and text colors. Otherwise it uses
    // a fixed dark gray with white text, whatever the palette.
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) resumeFocusSurface else Color(0xFF292D31),
        ),
    ) {
        Text(
            text = text,
            color = if (focused) resumeFocusText else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

internal fun formatResumePosition(positionMs: Long): String {
    // Integer division drops any partial second, and a negative position is clamped to 0. For
    // example, 3,725,400 ms gives 3725 s, which is 1 h, 2 min and 5 s, and 65,999 ms gives 65 s.
    val totalSeconds = (positionMs / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    // The hours field appears only when it is nonzero, and in the short form minutes are not
    // zero-padded. So 3725 s renders as "1:02:05" and 65 s renders as "1:05".
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%d:%02d".format(minutes, seconds)
    }
}

/**
 * These are getters, not stored values, so the palette is re-read on every access instead of being
 * captured once when the file is loaded.
 */
private val resumeBackground: Color
    get() = BrarirenThemeState.palette.background

private val resumeCard: Color
    get() = BrarirenThemeState.palette.panel

private val resumeOrange: Color
    get() = BrarirenThemeState.palette.accent

private val resumeFocusSurface: Color
    get() = BrarirenThemeState.palette.focusSurface

private val resumeFocusText: Color
    get() = BrarirenThemeState.palette.focusText

private val resumeText: Color
    get() = BrarirenThemeState.palette.primaryText

private val resumeSecondary: Color
    get() = BrarirenThemeState.palette.secondaryText

private val resumeBorder: Color
    get() = BrarirenThemeState.palette.border
