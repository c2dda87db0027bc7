/*
 * Renders one channel-guide row for a given list index, passing the shared guide state into
 * ChannelRow. The object holds the list, current selection, credentials, guide offsets and
 * callbacks, and invoke is called once per lazy-list item. Per-row actions are remembered so they
 * keep their identity across recompositions. The three fast-browse MutableState holders are shared
 * by every row, so a focus move on any row updates the same values.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class ChannelGuideItem(
    private val items: List<Channel>,
    private val previewActive: Boolean,
    private val selectedChannel: Channel,
    private val favouriteChannelKeys: List<String>,
    private val xtreamServer: String,
    private val xtreamUsername: String,
    private val xtreamPassword: String,
    private val epgDataRevision: Int,
    private val epgTimeOffsetMinutes: Long,
    private val guideOffsetMinutes: Long,
    private val onBrowseGuideEarlier: () -> Unit,
    private val onBrowseGuideLater: () -> Unit,
    private val onReturnToSelectedGroup: () -> Unit,
    private val onGuideFocusChanged: (Boolean) -> Unit,
    private val onProgramFocusChanged: (Boolean) -> Unit,
    private val lastChannelFocusKeyForSpeed: MutableState<String?>,
    private val rapidChannelBrowse: MutableState<Boolean>,
    private val lastChannelFocusMoveAtMs: MutableState<Long>,
    private val onFocusedChannelChanged: (Channel) -> Unit,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val focusEnabled: Boolean,
    private val onChannelSelected: (Channel) -> Unit,
    private val onChannelLongPress: (Channel) -> Unit,
    private val onOpenFullScreen: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this throws.
        val channel = items[index]
        // Keyed on the channel, the three shared states and the callback, so a new
        // ChannelFocusAction is built only when one of them changes; it gets the state holders
        // themselves, not their current values.
        val onFocusedForSpeed = remember(
            channel,
            lastChannelFocusKeyForSpeed,
            rapidChannelBrowse,
            lastChannelFocusMoveAtMs,
            onFocusedChannelChanged
        ) {
            ChannelFocusAction(
                channel = channel,
                onFocusedChannelChanged = onFocusedChannelChanged,
                lastChannelFocusKeyForSpeed = lastChannelFocusKeyForSpeed,
                lastChannelFocusMoveAtMs = lastChannelFocusMoveAtMs,
                rapidChannelBrowse = rapidChannelBrowse
            )
        }
        // A channel with no registered requester gets null, and that null is passed on to
        // ChannelRow as is.
        val focusRequester = channelFocusRequesters[channel.storageKey()]
        val onSelect = remember(onChannelSelected, channel) {
            ChannelSelectAction(
                onChannelSelected = onChannelSelected,
                channel = channel
            )
        }
        val onLongPress = remember(onChannelLongPress, channel) {
            ChannelLongPressAction(
                onChannelLongPress = onChannelLongPress,
                channel = channel
            )
        }
        // A row is active only when preview is on and its storage key equals the selected
        // channel's. While rapid browsing is flagged, the EPG debounce is 320 ms instead of 150
        // ms.
        ChannelRow(
            channel = channel,
            active = previewActive && channel.storageKey() == selectedChannel.storageKey(),
            favourite = favouriteChannelKeys.contains(channel.storageKey()),
            server = xtreamServer,
            username = xtreamUsername,
            password = xtreamPassword,
            epgDataVersion = epgDataRevision,
            timeOffsetMinutes = epgTimeOffsetMinutes,
            epgDebounceMs = if (isRapidChannelBrowse(rapidChannelBrowse)) 320L else 150L,
            guideOffsetMinutes = guideOffsetMinutes,
            onGuideEarlier = onBrowseGuideEarlier,
            onGuideLater = onBrowseGuideLater,
            onGuideReset = onReturnToSelectedGroup,
            onGuideFocusChanged = onGuideFocusChanged,
            onProgramFocusChanged = onProgramFocusChanged,
            onFocusedForSpeed = onFocusedForSpeed,
            focusRequester = focusRequester,
            focusEnabled = focusEnabled,
            onSelect = onSelect,
            onLongPress = onLongPress,
            onOpenFullScreen = onOpenFullScreen
        )
    }
}
