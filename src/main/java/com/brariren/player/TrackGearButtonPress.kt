/*
 * Sets pressed to true while a press lasts, and resets it when the press is released or cancelled.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.trackGearButtonPress(pressed: MutableState<Boolean>) {
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
