/*
 * On focus loss, clears the scroll target only if it still names this group, so a newer focused
 * group is not erased.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class GroupFocusClearCallback(
    private val group: String,
    private val focusedGroupForScroll: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (focusedGroupForScroll.value == group) {
            focusedGroupForScroll.value = null
        }
    }
}
