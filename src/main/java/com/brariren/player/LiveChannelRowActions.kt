/*
 * The per-row actions that ChannelGuideItem remembers for each channel: focus (which also measures
 * how fast the user is moving through the list), select and long press. Focus landing within
 * 300 ms of the previous channel focus counts as rapid browsing, which makes the rows wait longer
 * before loading their guide.
 */
package com.brariren.player

import android.os.SystemClock
import androidx.compose.runtime.MutableState

internal class ChannelFocusAction(
    private val channel: Channel,
    private val onFocusedChannelChanged: (Channel) -> Unit,
    private val lastChannelFocusKeyForSpeed: MutableState<String?>,
    private val lastChannelFocusMoveAtMs: MutableState<Long>,
    private val rapidChannelBrowse: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val key = channel.storageKey()
        // Focus coming back to the same row is not a move.
        if (lastChannelFocusKeyForSpeed.value != key) {
            val now = SystemClock.uptimeMillis()
            val dt = if (lastChannelFocusMoveAtMs.value > 0L) now - lastChannelFocusMoveAtMs.value else Long.MAX_VALUE
            rapidChannelBrowse.value = dt <= 300L
            lastChannelFocusMoveAtMs.value = now
            lastChannelFocusKeyForSpeed.value = key
        }
        onFocusedChannelChanged(channel)
    }
}

internal class ChannelSelectAction(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() = onChannelSelected(channel)
}

internal class ChannelLongPressAction(
    private val onChannelLongPress: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() = onChannelLongPress(channel)
}

internal fun isRapidChannelBrowse(rapidChannelBrowse: MutableState<Boolean>): Boolean = rapidChannelBrowse.value
