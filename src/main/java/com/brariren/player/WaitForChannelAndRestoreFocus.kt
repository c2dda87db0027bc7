/*
 * After a channel is hidden, this waits briefly for the channel list to drop it. Focus then moves
 * to the channel now at the hidden position, or to the category list if no channels remain. Each
 * move is signalled by setting focus flags and incrementing a request ID.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun waitForChannelAndRestoreFocus(
    hiddenIndex: Int,
    channels: MutableState<List<Channel>>,
    menuChannel: Channel,
    liveChannelFocusRestoreKey: MutableState<String>,
    lastLiveContentChannelKey: MutableState<String>,
    lastLiveContentFocusTarget: MutableState<LiveContentFocusTarget>,
    liveCategoryHasFocus: MutableState<Boolean>,
    liveGuideHasFocus: MutableState<Boolean>,
    liveProgramHasFocus: MutableState<Boolean>,
    liveRestoreIntoProgram: MutableState<Boolean>,
    liveChannelFocusRestoreRequestId: MutableState<Int>,
    liveChannelFocusRestorePending: MutableState<Boolean>,
    selectedGroupFocusRequestId: MutableState<Int>
) {
    var waited = 0

    // Give the list up to 20 short polls to drop the hidden channel before moving focus
    while (
        channels.value.any { it.storageKey() == menuChannel.storageKey() } &&
        waited < 20
    ) {
        // At 25 ms per poll the wait is capped near 500 ms; if the channel is still listed after
        // that, focus moves anyway.
        delay(25)
        waited++
    }

    // Clamping keeps the index in range: hidden index 5 in a list of 3 picks index 2. An empty
    // list has lastIndex -1, so getOrNull returns null.
    val focusChannel = channels.value
        .getOrNull(hiddenIndex.coerceAtLeast(0).coerceAtMost(channels.value.lastIndex))

    if (focusChannel != null) {
        val focusKey = focusChannel.storageKey()

        liveChannelFocusRestoreKey.value = focusKey
        lastLiveContentChannelKey.value = focusKey
        lastLiveContentFocusTarget.value = LiveContentFocusTarget.CHANNEL

        liveCategoryHasFocus.value = false
        liveGuideHasFocus.value = true
        liveProgramHasFocus.value = false
        liveRestoreIntoProgram.value = false
        // Incrementing marks a new restore request even when the focus key is the same as before.
        liveChannelFocusRestoreRequestId.value += 1
    } else {
        // With no channel left, any pending channel restore is cancelled and a category focus
        // request is raised instead.
        liveChannelFocusRestorePending.value = false
        liveCategoryHasFocus.value = true
        liveGuideHasFocus.value = false
        selectedGroupFocusRequestId.value += 1
    }
}
