/*
 * Sets pressed to true while a press lasts and resets it on release or gesture cancellation.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.awaitPressRelease(pressed: MutableState<Boolean>) {
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
