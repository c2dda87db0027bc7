/*
 * The Live TV guide: a groups column, the channel list of the selected group with each channel's
 * programme now and next, and a preview of the focused channel. Focusing a group lists its channels
 * at once, except a restricted group, which stays closed until OK and the PIN open it. Right on a
 * channel moves the guide 30 minutes later, Left moves it back and, at the present, returns to the
 * groups. OK on a channel selects it for preview (recorded in Recently Watched once it has played
 * for the Recent channels delay); OK on the channel already previewed opens the full-screen player.
 * Holding OK, or a long touch, on a channel or a provider group asks the caller for the channel or
 * category menu. The appearance settings, read when the guide opens, order and filter the groups
 * and channels, turn the preview and autoplay on or off and choose what the rows show and how big.
 */
package com.brariren.player

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.compose.PlayerSurface
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each Right on a channel adds this to guideOffsetMinutes, and each Left subtracts it but never
 * below zero. For example, two presses of Right make the rows show the programmes on at now + 60
 * minutes.
 */
private const val GUIDE_STEP_MINUTES = 30L
/**
 * How long a focused channel must keep the focus before autoplay selects it. A new focus within
 * that time changes autoplayTarget, which cancels the pending delay and starts a fresh one.
 */
private const val AUTOPLAY_DELAY_MS = 800L

/**
 * A getter, so BrarirenThemeState.palette is read again on every access instead of being held by
 * this file.
 */
private val guidePalette get() = BrarirenThemeState.palette

// The colour the "Highlight … in colour" appearance choices mark the current group, channel and programme with.
private val guideHighlight get() = guidePalette.accent.copy(alpha = 0.35f)

/**
 * The caller owns selectedGroup, channels, selectedChannel, hasPreviewSelection and
 * recentLiveChannelKeys, and this screen writes to all of them. The two request ids act only when
 * positive, and once for each change of value; 0 asks for nothing. focusRequesters is refilled on
 * every recomposition with the requesters of the groups and channels now shown.
 */
@Composable
fun LiveTvGuideScreen(
    channelGroups: List<String>,
    selectedGroup: MutableState<String>,
    allChannels: List<Channel>,
    channels: MutableState<List<Channel>>,
    selectedChannel: MutableState<Channel?>,
    hasPreviewSelection: MutableState<Boolean>,
    recentLiveChannelKeys: MutableState<List<String>>,
    favouriteLiveChannelKeys: List<String>,
    restrictedLiveCategories: List<String>,
    xtreamServer: String,
    xtreamUsername: String,
    xtreamPassword: String,
    epgDataRevision: Int,
    epgTimeOffsetMinutes: Long,
    player: Player?,
    channelFocusRestoreKey: String?,
    channelFocusRestoreRequestId: Int,
    selectedGroupFocusRequestId: Int,
    onChannelLongPress: (Channel) -> Unit,
    onGroupLongPress: (String, Boolean) -> Unit,
    onShowNavigationRail: () -> Unit,
    onOpenFullScreen: () -> Unit,
    onChannelSelected: (Channel) -> Unit = {},
    onFocusedChannelChanged: (Channel) -> Unit = {},
    focusRequesters: MutableMap<String, FocusRequester> = remember { mutableMapOf() },
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered with no key, so the appearance settings are read once while the screen stays
    // composed. A settings change shows only after the guide is composed again.
    val appearance = remember { AppearanceSettingsStore.get(context) }
    // The groups column as the appearance settings order and filter it.
    @Suppress("NAME_SHADOWING")
    val channelGroups = remember(channelGroups, appearance) { guideGroups(channelGroups, appearance) }
    // The channel that last took the focus while both Autoplay and Preview are on. Setting it
    // restarts the autoplay effect below.
    var autoplayTarget by remember { mutableStateOf<Channel?>(null) }
    // This can differ from selectedGroup: focusing a locked group moves focusedGroup but leaves
    // the selected group and its channels as they were. The channel pane checks focusedGroup to
    // show the restricted message.
    var focusedGroup by remember { mutableStateOf(selectedGroup.value) }
    // At most one group is unlocked at a time. The group focus callback clears it as soon as
    // another group is focused, so returning to a restricted group asks for the PIN again.
    var unlockedGroup by remember { mutableStateOf<String?>(null) }
    // When non-null, ParentalPinPrompt is shown for this group. Both cancelling and unlocking set
    // it back to null.
    var pendingUnlockGroup by remember { mutableStateOf<String?>(null) }
    // Drives the name and description in the preview pane. It starts from the caller's selected
    // channel and then follows the channel focus.
    var focusedChannel by remember { mutableStateOf(selectedChannel.value) }
    // How many minutes after now the channel rows look. It is reset to 0 whenever a group gets the
    // focus and when Left at the present returns to the groups.
    var guideOffsetMinutes by remember { mutableLongStateOf(0L) }
    // These group-speed states are held at screen level so that every group row's
    // GroupFocusCallback shares one value across recompositions.
    val lastGroupFocusMoveAtMs = remember { mutableStateOf(0L) }
    val rapidGroupBrowse = remember { mutableStateOf(false) }
    val focusedGroupForScroll = remember { mutableStateOf<String?>(null) }
    // ChannelFocusAction takes these three states. A focus on a different key within 300 ms of the
    // previous move sets rapidChannelBrowse. For example, moves at 1000 and 1250 ms give true,
    // while moves at 1000 and 1400 ms give false. The first move ever gives false.
    val lastChannelFocusKeyForSpeed = remember { mutableStateOf<String?>(null) }
    val lastChannelFocusMoveAtMs = remember { mutableStateOf(0L) }
    val rapidChannelBrowse = remember { mutableStateOf(false) }
    val groupListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    // This is rebuilt whenever the filtered group list changes. getValue(group) in the rows always
    // finds an entry, because the rows are built from this same list.
    val groupFocusRequesters = remember(channelGroups) { channelGroups.associateWith { FocusRequester() } }
    // This is rebuilt for every new channel list that openGroup assigns, keyed by storage key. If
    // two channels share a key, associate keeps only the later requester.
    val channelFocusRequesters = remember(channels.value) { channels.value.associate { it.storageKey() to FocusRequester() } }

    // The caller can hand the focus to a group ("group:" + name) or a channel (its storage key),
    // for example before a menu over the guide closes.
    SideEffect {
        // Clearing first drops the requesters of groups and channels that are no longer shown.
        // Without it the caller could still ask a detached requester for focus.
        focusRequesters.clear()
        // The "group:" prefix keeps group names and channel storage keys from colliding in the one
        // shared map.
        groupFocusRequesters.forEach { (group, requester) -> focusRequesters["group:$group"] = requester }
        focusRequesters.putAll(channelFocusRequesters)
    }

    // The match against restrictedLiveCategories ignores case, so a restricted "Adult" also locks
    // "adult". The single group unlocked by PIN is exempt.
    fun isLocked(group: String) = group != unlockedGroup &&
        restrictedLiveCategories.any { it.equals(group, ignoreCase = true) }

    // The list is rebuilt from allChannels each time, with the recents and favourites as they are
    // at the moment of the call.
    fun openGroup(group: String) {
        selectedGroup.value = group
        channels.value = channelsForLiveGroup(group, allChannels, recentLiveChannelKeys.value, favouriteLiveChannelKeys, appearance)
    }

    // Scrolling comes first so the target row is composed and its requester attached. delay(16)
    // then waits about one frame before requestFocus. An unknown group falls back to index 0, the
    // first row. With no groups, getOrNull gives null and nothing is focused. runCatching absorbs
    // the exception that requestFocus throws when the requester is not attached.
    fun focusGroup(group: String) = scope.launch {
        val index = channelGroups.indexOf(group).coerceAtLeast(0)
        groupListState.scrollToItem(index)
        delay(16)
        groupFocusRequesters[channelGroups.getOrNull(index)]?.runCatching { requestFocus() }
    }

    // A null or unknown key falls back to the first channel, and an empty list returns early. The
    // animated scroll suspends until it finishes, so the one-frame delay and the focus come after
    // the animation.
    fun focusChannel(key: String?) = scope.launch {
        val index = channels.value.indexOfFirst { it.storageKey() == key }.coerceAtLeast(0)
        val channel = channels.value.getOrNull(index) ?: return@launch
        if (appearance.animatedChannelScrolling) channelListState.animateScrollToItem(index) else channelListState.scrollToItem(index)
        delay(16)
        channelFocusRequesters[channel.storageKey()]?.runCatching { requestFocus() }
    }

    // The shown list follows the channels, recents and favourites it is built from; a group the
    // appearance settings leave out of the column gives way to the first provider group.
    LaunchedEffect(allChannels, recentLiveChannelKeys.value, favouriteLiveChannelKeys, channelGroups) {
        // This happens when the selected group has been filtered out, for example Favourites with
        // its switch off. The first provider group is picked, or else the first group of any kind;
        // an empty column leaves the selection as it is.
        if (selectedGroup.value !in channelGroups) {
            (channelGroups.firstOrNull { !isVirtualGuideGroup(it) } ?: channelGroups.firstOrNull())?.let { selectedGroup.value = it; focusedGroup = it }
        }
        // A locked group is not opened here, so channels keeps its previous list until the PIN is
        // entered.
        if (!isLocked(selectedGroup.value)) openGroup(selectedGroup.value)
    }
    // Only a positive id acts, so the initial 0 does not steal the focus when the screen first
    // opens.
    LaunchedEffect(selectedGroupFocusRequestId) { if (selectedGroupFocusRequestId > 0) focusGroup(selectedGroup.value) }
    LaunchedEffect(channelFocusRestoreRequestId) { if (channelFocusRestoreRequestId > 0) focusChannel(channelFocusRestoreKey) }
    // Preview: the selected channel plays in the preview pane. With Preview off the guide plays
    // nothing (the channel plays full screen) and stops what a full-screen player left playing.
    val previewKey = selectedChannel.value?.takeIf { hasPreviewSelection.value }?.streamUrl
    // The effect is keyed on the URL, so a new channel replaces the media item. When previewKey
    // turns null while Preview is on, this effect leaves the player untouched.
    LaunchedEffect(player, previewKey) {
        if (player != null && !appearance.previewEnabled) {
            player.stop()
        } else if (player != null && previewKey != null) {
            player.setMediaItem(MediaItem.fromUri(previewKey))
            player.prepare()
            player.play()
        }
    }
    // A previewed channel counts as watched (Recently Watched) once it has played for the
    // appearance's Recent channels delay.
    LaunchedEffect(previewKey) {
        // The effect is cancelled when previewKey changes, so only a channel that stays in the
        // preview for the whole delay is recorded. For example, with a 5 s delay, a channel left
        // after 3 s is never added.
        val key = selectedChannel.value?.storageKey()
        if (previewKey != null && key != null && appearance.previewEnabled) {
            delay(appearance.playerRecentDelaySec * 1000L)
            // Replacing this state re-runs the first effect, which is keyed on
            // recentLiveChannelKeys.value. That rebuilds the open group's list, so Recently
            // Watched shows the new entry.
            recentLiveChannelKeys.value = PlaylistSettings.recordRecentLiveChannelKey(context, key)
        }
    }

    // Both OK on a row and the autoplay effect call this. Setting hasPreviewSelection is what
    // makes previewKey non-null.
    val selectChannel: (Channel) -> Unit = { channel ->
        selectedChannel.value = channel
        hasPreviewSelection.value = true
        onChannelSelected(channel)
    }
    // The preview pane always follows the focus, but an autoplay target is set only when both
    // Autoplay and Preview are on.
    val focusedChannelChanged: (Channel) -> Unit = { channel ->
        focusedChannel = channel
        if (appearance.autoplayChannels && appearance.previewEnabled) autoplayTarget = channel
        onFocusedChannelChanged(channel)
    }
    // Autoplay channels: a channel that keeps the focus for a moment starts its preview, as OK does.
    LaunchedEffect(autoplayTarget) {
        val channel = autoplayTarget ?: return@LaunchedEffect
        delay(AUTOPLAY_DELAY_MS)
        // Nothing happens when the target is already the previewed channel, so returning focus to
        // it does not call onChannelSelected a second time.
        if (!hasPreviewSelection.value || selectedChannel.value?.storageKey() != channel.storageKey()) selectChannel(channel)
    }

    Row(modifier.fillMaxSize().background(guidePalette.guideBackground)) {
        // The groups column is narrower on a compact screen so that the channel pane keeps most of
        // the width.
        LazyColumn(
            state = groupListState,
            modifier = Modifier.width(if (isCompactGuide()) 170.dp else 230.dp).fillMaxHeight().background(guidePalette.sidePanel).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Rows are keyed by group name, so each row's remembered long-press state follows its
            // group when the list is reordered.
            items(channelGroups.size, key = { channelGroups[it] }) { index ->
                val group = channelGroups[index]
                // Per-row state for GroupItemKeyHandler, kept with remember so it survives
                // recomposition while OK is held.
                val longPressJob = remember { mutableStateOf<Job?>(null) }
                val longPressTriggered = remember { mutableStateOf(false) }
                // OK or a tap on a locked group opens the PIN prompt. On any other group, the
                // group is opened and the focus moves to the selected channel's row, or to the
                // first row when that channel is not in this group.
                val activate: () -> Unit = {
                    if (isLocked(group)) pendingUnlockGroup = group else {
                        openGroup(group)
                        focusChannel(selectedChannel.value?.storageKey())
                    }
                }
                // Virtual groups never reach this callback: key handling has allowLongPress off
                // for them, and the long tap checks isVirtualGuideGroup first.
                val longPress = GroupLongPressCallback(onGroupLongPress, group)
                LiveGroupItem(
                    name = if (isVirtualGuideGroup(group)) group else stripCategoryDisplayTags(group),
                    selected = group == selectedGroup.value,
                    appearance = appearance,
                    locked = isLocked(group),
                    focusRequester = groupFocusRequesters.getValue(group),
                    onFocused = GroupFocusCallback(
                        group = group,
                        onGroupFocused = { focused ->
                            focusedGroup = focused
                            guideOffsetMinutes = 0L
                            if (focused != unlockedGroup) unlockedGroup = null
                            if (!isLocked(focused)) openGroup(focused)
                        },
                        lastGroupFocusMoveAtMs = lastGroupFocusMoveAtMs,
                        rapidGroupBrowse = rapidGroupBrowse,
                        focusedGroupForScroll = focusedGroupForScroll
                    ),
                    onFocusLost = GroupFocusClearCallback(group, focusedGroupForScroll),
                    onKey = GroupItemKeyHandler(
                        allowFocus = true,
                        onMoveLeft = onShowNavigationRail,
                        onMoveRight = { if (!isLocked(group)) focusChannel(selectedChannel.value?.storageKey()) },
                        allowLongPress = !isVirtualGuideGroup(group),
                        longPressScope = scope,
                        onSelected = activate,
                        longPressJob = longPressJob,
                        longPressTriggered = longPressTriggered,
                        onLongPress = longPress
                    ),
                    onTap = activate,
                    onLongTap = { if (!isVirtualGuideGroup(group)) longPress(false) }
                )
            }
        }
        // Whatever happens in the channel pane, it always has some width, because the pane takes
        // the space left between the two fixed-width side columns.
        Box(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
            val shown = channels.value
            when {
                // This tests focusedGroup rather than selectedGroup, so the message appears as
                // soon as a locked group is focused, while channels still holds the earlier
                // group's list.
                isLocked(focusedGroup) -> GuideMessage("${stripCategoryDisplayTags(focusedGroup)} is restricted. Press OK to enter the PIN.")
                shown.isEmpty() -> GuideMessage("No channels in ${selectedGroup.value}")
                else -> {
                    // This is built anew on each recomposition with the current state. When no
                    // channel is selected yet, the first shown channel is passed as the selected
                    // one.
                    val guideItem = ChannelGuideItem(
                        items = shown,
                        previewActive = hasPreviewSelection.value,
                        selectedChannel = selectedChannel.value ?: shown.first(),
                        favouriteChannelKeys = favouriteLiveChannelKeys,
                        xtreamServer = xtreamServer,
                        xtreamUsername = xtreamUsername,
                        xtreamPassword = xtreamPassword,
                        epgDataRevision = epgDataRevision,
                        epgTimeOffsetMinutes = epgTimeOffsetMinutes,
                        guideOffsetMinutes = guideOffsetMinutes,
                        onBrowseGuideEarlier = { guideOffsetMinutes = (guideOffsetMinutes - GUIDE_STEP_MINUTES).coerceAtLeast(0L) },
                        onBrowseGuideLater = { guideOffsetMinutes += GUIDE_STEP_MINUTES },
                        onReturnToSelectedGroup = { guideOffsetMinutes = 0L; focusGroup(selectedGroup.value) },
                        onGuideFocusChanged = {},
                        onProgramFocusChanged = {},
                        lastChannelFocusKeyForSpeed = lastChannelFocusKeyForSpeed,
                        rapidChannelBrowse = rapidChannelBrowse,
                        lastChannelFocusMoveAtMs = lastChannelFocusMoveAtMs,
                        onFocusedChannelChanged = focusedChannelChanged,
                        channelFocusRequesters = channelFocusRequesters,
                        focusEnabled = true,
                        onChannelSelected = selectChannel,
                        onChannelLongPress = onChannelLongPress,
                        onOpenFullScreen = onOpenFullScreen
                    )
                    // The channel column gets its own list state so focusChannel can scroll it
                    // independently of the groups column.
                    LazyColumn(state = channelListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each row is keyed by storage key and produced by calling guideItem with
                        // this LazyItemScope and the row's index.
                        items(shown.size, key = { shown[it].storageKey() }) { index -> guideItem(this, index) }
                    }
                }
            }
        }
        // The info part of the pane follows the focused channel. The player is passed only after a
        // preview selection, so until then the picture area stays black.
        if (appearance.previewEnabled) LiveChannelPreview(
            channel = focusedChannel,
            player = player?.takeIf { hasPreviewSelection.value },
            appearance = appearance
        )
    }

    // The prompt uses the stored parental settings, copied with true as their first argument,
    // together with the PIN from restrictedCategoryPin. unlockedGroup is set before focusGroup
    // runs, so when the row's focus callback fires, isLocked is already false and the unlock is
    // kept.
    pendingUnlockGroup?.let { group ->
        ParentalPinPrompt(
            settings = ParentalControlStore.withPin(
                ParentalControlStore.get(context).copy(true),
                restrictedCategoryPin(context)
            ),
            title = "Enter PIN to unlock ${stripCategoryDisplayTags(group)}",
            onCancel = {
                pendingUnlockGroup = null
                focusGroup(group)
            },
            onUnlocked = {
                pendingUnlockGroup = null
                unlockedGroup = group
                focusedGroup = group
                openGroup(group)
                focusGroup(group)
            }
        )
    }
}

@Composable
private fun GuideMessage(text: String) {
    // Shown in place of the channel list when the focused group is locked or the open group has no
    // channels.
    Text(text, color = guidePalette.secondaryText, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
}

/**
 * One row of the groups column: its background shows focus and selection, and it sends focus
 * changes, keys, taps and long taps to the callbacks given.
 */
@Composable
private fun LiveGroupItem(
    name: String,
    selected: Boolean,
    appearance: AppearanceSettings,
    locked: Boolean,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onFocusLost: () -> Unit,
    onKey: GroupItemKeyHandler,
    onTap: () -> Unit,
    onLongTap: () -> Unit
) {
    // A local copy of the focus, used both for the row's colours and to detect real focus changes.
    var focused by remember { mutableStateOf(false) }
    // pointerInput is keyed only on name, so the tap handlers are not restarted when the callbacks
    // change. Reading them through rememberUpdatedState always calls the latest ones.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongTap by rememberUpdatedState(onLongTap)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .focusRequester(focusRequester)
            .onFocusChanged {
                // onFocusChanged also fires without a change, for example when the node is first
                // attached. Only a real change calls onFocused or onFocusLost.
                if (it.isFocused != focused) {
                    focused = it.isFocused
                    if (focused) onFocused() else onFocusLost()
                }
            }
            .onKeyEvent(onKey)
            .pointerInput(name) {
                // A touch also moves the focus here, so no focused row is left behind in a list that changes.
                detectTapGestures(
                    onTap = { focusRequester.runCatching { requestFocus() }; currentOnTap() },
                    onLongPress = { focusRequester.runCatching { requestFocus() }; currentOnLongTap() }
                )
            }
            .semantics(mergeDescendants = true) {}
            .focusable()
            .background(
                when {
                    // Focus wins over selection. Without "highlight in colour", the selected group
                    // uses the plain card colour.
                    focused -> guidePalette.focusSurface
                    selected && appearance.highlightCurrentGroupInColor -> guideHighlight
                    selected -> guidePalette.card
                    else -> Color.Transparent
                },
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The "(locked)" mark is shown whenever the group is locked, whether or not it has the
        // focus.
        Text(
            text = if (locked) "$name (locked)" else name,
            color = if (focused) guidePalette.focusText else guidePalette.primaryText,
            fontSize = 14.sp * appearance.textScale,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One channel row: number, logo and display name, then the programme airing at the guide's time and
 * the one after it. The guide for the row loads after epgDebounceMs, from LiveGuideRowMemoryCache
 * when the row was shown before.
 */
@Composable
internal fun ChannelRow(
    channel: Channel,
    active: Boolean,
    favourite: Boolean,
    server: String,
    username: String,
    password: String,
    epgDataVersion: Int,
    timeOffsetMinutes: Long,
    epgDebounceMs: Long,
    guideOffsetMinutes: Long,
    onGuideEarlier: () -> Unit,
    onGuideLater: () -> Unit,
    onGuideReset: () -> Unit,
    onGuideFocusChanged: (Boolean) -> Unit,
    onProgramFocusChanged: (Boolean) -> Unit,
    onFocusedForSpeed: () -> Unit,
    focusRequester: FocusRequester?,
    focusEnabled: Boolean,
    onSelect: () -> Unit,
    onLongPress: () -> Unit,
    onOpenFullScreen: () -> Unit
) {
    // The row reads the appearance settings once, with its own remember, separately from the
    // screen.
    val context = LocalContext.current
    val appearance = remember { AppearanceSettingsStore.get(context) }
    val scope = rememberCoroutineScope()
    // tickNowMillis keeps this value moving while the row is composed, so the programme lines
    // follow the clock.
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { tickNowMillis(nowMillis) }
    // The key covers the channel, server, username, EPG data version and time offset. A new
    // epgDataVersion or offset therefore gives a new key and a fresh load.
    val cacheKey = LiveGuideRowMemoryCache.key(channel, server, username, epgDataVersion, timeOffsetMinutes)
    // Null means not loaded yet. A loaded empty list is cached like any other result, so an empty
    // guide is not fetched again for the same key.
    var programs by remember(cacheKey) { mutableStateOf(LiveGuideRowMemoryCache.get(cacheKey)) }
    LaunchedEffect(cacheKey) {
        if (programs == null) {
            // The row must stay composed with the same key for epgDebounceMs before it loads. A
            // row scrolled past sooner leaves composition, which cancels the load.
            delay(epgDebounceMs)
            val loaded = loadGuidePrograms(channel, server, username, password, timeOffsetMinutes)
            LiveGuideRowMemoryCache.put(cacheKey, loaded)
            programs = loaded
        }
    }
    // The time the row describes. For example, 20:10 now with a 60-minute offset looks at 21:10.
    val at = nowMillis.value + guideOffsetMinutes * 60_000L
    val sorted = programs.orEmpty().sortedBy { it.startMillis }
    // A programme is current when it covers the guide time: it starts at or before that time and
    // ends after it.
    val current = sorted.firstOrNull { it.startMillis <= at && it.endMillis > at }
    // The next programme is the first one starting at or after the current programme's end. For
    // example, with 21:00–21:30 current, a programme at 21:45 is next even though there is a gap.
    // With nothing on, it is the first start at or after the guide time.
    val next = sorted.firstOrNull { it.startMillis >= (current?.endMillis ?: at) }
    // The channel's own now/next text stands in only at the present, since it describes what airs
    // now. At a later offset with no guide data, the line stays blank.
    val currentText = current?.let { "${guideTime(it.startMillis)} ${it.title}" }
        ?: channel.currentProgram.takeIf { guideOffsetMinutes == 0L }.orEmpty()
    val nextText = next?.let { "${guideTime(it.startMillis)} ${it.title}" }
        ?: channel.nextProgram.takeIf { guideOffsetMinutes == 0L }.orEmpty()

    // Drives the row's colours and makes sure only real focus changes reach the callbacks.
    var focused by remember { mutableStateOf(false) }
    val longPressJob = remember { mutableStateOf<Job?>(null) }
    val longPressTriggered = remember { mutableStateOf(false) }
    // With Preview off, OK plays the channel full screen at once.
    val activate: () -> Unit = {
        if (active) onOpenFullScreen() else {
            // OK on the channel already previewed opens the full-screen player. Any other channel
            // is selected first, and with Preview off it also opens full screen at once.
            onSelect()
            if (!appearance.previewEnabled) onOpenFullScreen()
        }
    }
    // pointerInput is keyed on channel, so the tap handlers read the latest activate and
    // long-press callbacks through these states.
    val currentActivate by rememberUpdatedState(activate)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .onFocusChanged {
                // The same guard against repeated focus reports as in the group rows.
                if (it.isFocused != focused) {
                    focused = it.isFocused
                    if (focused) onFocusedForSpeed()
                    onGuideFocusChanged(focused)
                    // Programme focus is reported as true only when the row is focused while the
                    // guide looks later than now.
                    onProgramFocusChanged(focused && guideOffsetMinutes != 0L)
                }
            }
            .onKeyEvent(
                GroupItemKeyHandler(
                    allowFocus = focusEnabled,
                    onMoveLeft = { if (guideOffsetMinutes > 0L) onGuideEarlier() else onGuideReset() },
                    onMoveRight = onGuideLater,
                    allowLongPress = true,
                    longPressScope = scope,
                    onSelected = activate,
                    longPressJob = longPressJob,
                    longPressTriggered = longPressTriggered,
                    onLongPress = { onLongPress() }
                )
            )
            .pointerInput(channel) {
                // A tap first moves the focus to this row, so its focus callbacks run before the
                // row acts. A row given no requester skips the focus step.
                detectTapGestures(
                    onTap = { focusRequester?.runCatching { requestFocus() }; currentActivate() },
                    onLongPress = { focusRequester?.runCatching { requestFocus() }; currentOnLongPress() }
                )
            }
            .semantics(mergeDescendants = true) {}
            .focusable(enabled = focusEnabled)
            .background(
                when {
                    // Focus wins over the active colour. With "highlight in colour", the active
                    // channel uses the accent colour at 35% alpha.
                    focused -> guidePalette.focusSurface
                    active && appearance.highlightCurrentChannelInColor -> guideHighlight
                    active -> guidePalette.card
                    else -> guidePalette.programBackground
                },
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every part of the row switches to the focus text colour when focused, so the text stays
        // readable on the focus surface.
        val textColor = if (focused) guidePalette.focusText else guidePalette.primaryText
        val secondary = if (focused) guidePalette.focusText else guidePalette.secondaryText
        val scale = appearance.textScale
        if (appearance.showChannelNumbers) {
            // The fixed 44 dp width keeps the logos lined up whatever the channel number's length.
            Text(channel.number.toString(), color = secondary, fontSize = 13.sp * scale, modifier = Modifier.width(44.dp))
        }
        // The logo box keeps its size even when there is no logo, so the columns stay aligned from
        // row to row.
        Box(Modifier.size(width = 56.dp, height = 36.dp).background(guidePalette.control, RoundedCornerShape(4.dp))) {
            if (channel.logoUrl.isNotBlank()) {
                AsyncImage(model = channel.logoUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(10.dp))
        // Highlight current programmes colours the programme on now, or with Highlight progress
        // only the part of it already aired.
        val titleLines = if (appearance.twoLineProgramTitles) 2 else 1
        // Set only at the present and only with one of the two highlight options on. For example,
        // a 20:00–21:00 programme at 20:15 gives 0.25. coerceAtLeast(1) avoids dividing by zero
        // for a programme of zero length, and coerceIn clamps the fraction to the range 0 to 1.
        val aired = current?.takeIf { guideOffsetMinutes == 0L && (appearance.highlightCurrentPrograms || appearance.highlightProgressOnly) }
            ?.let { ((at - it.startMillis).toFloat() / (it.endMillis - it.startMillis).coerceAtLeast(1L)).coerceIn(0f, 1f) }
        val highlight = guideHighlight
        val name: @Composable (Modifier) -> Unit = {
            if (appearance.showChannelNames) Text(
                text = (if (favourite) "★ " else "") + guideChannelName(channel.name, appearance),
                color = textColor,
                fontSize = 15.sp * scale,
                fontWeight = FontWeight.Medium,
                maxLines = if (appearance.twoLineChannelNames) 2 else 1,
                overflow = TextOverflow.Ellipsis,
                modifier = it
            )
        }
        val currentLine: @Composable (Modifier) -> Unit = {
            Text(
                currentText, color = textColor, fontSize = 14.sp * scale, maxLines = titleLines, overflow = TextOverflow.Ellipsis,
                modifier = it.drawBehind {
                    // With Highlight progress only, the rectangle covers the aired fraction of the
                    // line's width; otherwise it covers the whole line.
                    if (aired != null) drawRect(highlight, size = if (appearance.highlightProgressOnly) size.copy(width = size.width * aired) else size)
                }
            )
        }
        // At TV size the row is too narrow for three columns: the current programme stands under the name.
        if (isCompactGuide()) Column(Modifier.weight(1f)) { name(Modifier); currentLine(Modifier) } else {
            // In the wide layout the columns share the width 0.9 : 1 : 1, so the name column is
            // slightly narrower than each programme column.
            name(Modifier.weight(0.9f))
            currentLine(Modifier.weight(1f))
            // The next programme is shown only in the wide layout; the compact layout has no room
            // for a third column.
            Text(nextText, color = secondary, fontSize = 13.sp * scale, maxLines = titleLines, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * The preview pane: a 16:9 picture area over the focused channel's name and description.
 */
@Composable
private fun LiveChannelPreview(channel: Channel?, player: Player?, appearance: AppearanceSettings) {
    Column(
        Modifier.width(if (isCompactGuide()) 200.dp else 280.dp).fillMaxHeight().background(guidePalette.panel).padding(12.dp)
    ) {
        // Animated preview transition: the picture fades in from black and the old channel's
        // name and description fade into the new one's; off, the preview cuts.
        val animated = appearance.animatedPreviewTransition
        // The alpha of a black cover over the picture, where 1 hides the picture and 0 shows it.
        val cover = remember { Animatable(0f) }
        // The effect also runs when the pane is first composed, so with animation on the first
        // channel fades in as well. With animation off, the cover stays at 0.
        LaunchedEffect(channel?.storageKey()) {
            if (animated) { cover.snapTo(1f); cover.animateTo(0f, tween(PREVIEW_FADE_MILLIS)) }
        }
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            // When no player is passed, only the black background shows.
            if (player != null) PlayerSurface(player, Modifier.fillMaxSize())
            // The cover is drawn above the surface, so at alpha 1 the previous channel's last
            // frame is hidden.
            Box(Modifier.fillMaxSize().graphicsLayer { alpha = cover.value }.background(Color.Black))
        }
        val info: @Composable (Channel?) -> Unit = { shown ->
            if (shown != null) Column {
                Spacer(Modifier.height(10.dp))
                Text(guideChannelName(shown.name, appearance), color = guidePalette.primaryText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                if (shown.description.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(shown.description, color = guidePalette.secondaryText, fontSize = 13.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Crossfade animates between channel values, so the old info fades out while the new one
        // fades in. With animation off, the info is swapped at once.
        if (animated) Crossfade(channel, animationSpec = tween(PREVIEW_FADE_MILLIS), label = "preview") { info(it) } else info(channel)
    }
}

/**
 * Shared by the picture fade and the info crossfade, so both end together.
 */
private const val PREVIEW_FADE_MILLIS = 400

/** A 1080p TV (960x540dp) leaves the guide too little width for its wide columns. */
@Composable
private fun isCompactGuide(): Boolean = LocalConfiguration.current.screenWidthDp < 1100

/**
 * A new formatter is made on each call, using the default locale and time zone. The pattern is
 * 24-hour, giving text such as "21:05".
 */
private fun guideTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
