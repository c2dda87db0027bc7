/*
 * Handles key events for one group item. Left and right move between items, while center or Enter
 * either selects on release or fires a long press after one second of holding. The pending
 * long-press job and a triggered flag are kept in shared state, so the key-down and key-up
 * branches coordinate through them. Returning true consumes the event, and unrelated keys, or any
 * key while focus is disallowed, return false.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class GroupItemKeyHandler(
    private val allowFocus: Boolean,
    private val onMoveLeft: () -> Unit,
    private val onMoveRight: () -> Unit,
    private val allowLongPress: Boolean,
    private val longPressScope: CoroutineScope,
    private val onSelected: () -> Unit,
    private val longPressJob: MutableState<Job?>,
    private val longPressTriggered: MutableState<Boolean>,
    private val onLongPress: (Boolean) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!allowFocus) return false
        return when {
            event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown -> {
                // Moving away cancels any pending long press, so it cannot fire for an item the
                // user has left.
                longPressJob.value?.cancel()
                longPressJob.value = null
                longPressTriggered.value = false
                onMoveLeft()
                true
            }
            event.key == Key.DirectionRight && event.type == KeyEventType.KeyDown -> {
                longPressJob.value?.cancel()
                longPressJob.value = null
                longPressTriggered.value = false
                onMoveRight()
                true
            }
            (event.key == Key.DirectionCenter || event.key == Key.Enter) && event.type == KeyEventType.KeyDown -> {
                // Holding the key for a second fires the long press; the key-up then skips selection.
                if (allowLongPress && longPressJob.value == null) {
                    longPressTriggered.value = false
                    longPressJob.value = longPressScope.launch {
                        delay(1000L)
                        longPressTriggered.value = true
                        onLongPress(true)
                    }
                }
                true
            }
            (event.key == Key.DirectionCenter || event.key == Key.Enter) && event.type == KeyEventType.KeyUp -> {
                longPressJob.value?.cancel()
                longPressJob.value = null
                // For example, a release after 400 ms cancels the timer and selects, while a
                // release after 1200 ms finds the flag set and skips selection.
                if (!longPressTriggered.value) {
                    onSelected()
                }
                longPressTriggered.value = false
                true
            }
            else -> false
        }
    }
}
