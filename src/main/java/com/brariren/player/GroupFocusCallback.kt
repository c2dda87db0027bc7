/*
 * When a group gains focus, records the time, flags rapid browsing, marks the group for scrolling
 * and notifies the focus callback.
 */
package com.brariren.player

import android.os.SystemClock
import androidx.compose.runtime.MutableState

internal class GroupFocusCallback(
    private val group: String,
    private val onGroupFocused: (String) -> Unit,
    private val lastGroupFocusMoveAtMs: MutableState<Long>,
    private val rapidGroupBrowse: MutableState<Boolean>,
    private val focusedGroupForScroll: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val nowFocus = SystemClock.uptimeMillis()
        // A stored time of 0 counts as infinitely long ago. For example, focus 250 ms after the
        // last move sets rapid browsing.
        val dt = if (lastGroupFocusMoveAtMs.value > 0L) nowFocus - lastGroupFocusMoveAtMs.value else Long.MAX_VALUE
        rapidGroupBrowse.value = dt <= 300L
        lastGroupFocusMoveAtMs.value = nowFocus
        focusedGroupForScroll.value = group
        onGroupFocused(group)
    }
}
