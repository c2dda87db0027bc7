/*
 * TEMPORARY: the live state helpers that the app shell branch also writes (group names, channel
 * storage key, group and channel lists, category visibility). Deleted when the shell lands.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal const val FAVOURITES_GROUP = "Favourites"
internal const val RECENTLY_WATCHED_GROUP = "Recently Watched"
internal const val ALL_CHANNELS_GROUP = "All channels"

fun Channel.storageKey(): String = streamId?.let { "stream:$it" } ?: streamUrl

fun visibleGuideGroups(
    hiddenLiveCategoriesByPlaylist: Map<String, List<String>>,
    activePlaylistId: String?,
    channels: List<Channel>
): List<String> {
    val hidden = hiddenLiveCategoriesByPlaylist[activePlaylistId.orEmpty()].orEmpty()
    return virtualGuideGroups + channels.map { it.group }
        .filter { group -> group.isNotBlank() && hidden.none { it.equals(group, ignoreCase = true) } }
        .distinct()
}

/**
 * Favourites and Recently Watched keep their stored order; every other group lists favourites
 * first and the rest in playlist order.
 */
fun channelsForLiveGroup(
    selectedGroup: String?,
    allChannels: List<Channel>,
    recentKeys: List<String>,
    favouriteKeys: List<String>
): List<Channel> {
    val byKey = allChannels.associateBy { it.storageKey() }
    return when (selectedGroup) {
        FAVOURITES_GROUP -> favouriteKeys.mapNotNull { byKey[it] }
        RECENTLY_WATCHED_GROUP -> recentKeys.mapNotNull { byKey[it] }
        else -> allChannels
            .filter { selectedGroup == null || selectedGroup == ALL_CHANNELS_GROUP || it.group == selectedGroup }
            .sortedWith(FavouriteChannelComparator(mutableStateOf(favouriteKeys.toSet())))
    }
}

/**
 * Recomputes the shown groups and channels from the per-group cache after a category was hidden or
 * shown. A selected group that is no longer listed falls back to All channels.
 */
fun applyLiveCategoryVisibility(
    allLiveGuideGroups: List<String>,
    liveChannelsByGroupCache: Map<String, List<Channel>>,
    channelGroups: MutableState<List<String>>,
    allChannels: MutableState<List<Channel>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String>,
    selectedGroup: MutableState<String>,
    recentLiveChannelKeys: MutableState<List<String>>,
    liveChannelsByKeyCache: Map<String, Channel>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    channels: MutableState<List<Channel>>
) {
    val hidden = hiddenLiveCategoriesByPlaylist.value[activePlaylistId.value].orEmpty()
    val visible = allLiveGuideGroups
        .filter { group -> hidden.none { it.equals(group, ignoreCase = true) } }
        .flatMap { liveChannelsByGroupCache[it].orEmpty() }
    allChannels.value = visible
    channelGroups.value = visibleGuideGroups(hiddenLiveCategoriesByPlaylist.value, activePlaylistId.value, visible)
    if (selectedGroup.value !in channelGroups.value) selectedGroup.value = ALL_CHANNELS_GROUP
    channels.value = channelsForLiveGroup(
        selectedGroup = selectedGroup.value,
        allChannels = visible,
        recentKeys = recentLiveChannelKeys.value,
        favouriteKeys = favouriteLiveChannelKeys.value
    )
}

