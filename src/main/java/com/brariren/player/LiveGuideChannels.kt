/*
 * What the Live TV guide rows show beside the shared live state: the virtual groups (which have no
 * category menu), a channel's display name and its guide programmes.
 */
package com.brariren.player

internal val virtualGuideGroups = listOf(FAVOURITES_GROUP, RECENTLY_WATCHED_GROUP, ALL_CHANNELS_GROUP)

internal fun storageKey(channel: Channel): String = channel.storageKey()

internal fun isVirtualGuideGroup(group: String): Boolean = group in virtualGuideGroups

/**
 * Display name for a guide row: provider tags dropped by channelDisplayName, then, while the
 * channel names editor is on, the appearance settings' own prefixes and suffixes (comma or line
 * separated) removed.
 */
internal fun guideChannelName(name: String, settings: AppearanceSettings): String {
    fun parts(value: String) = value.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    var value = channelDisplayName(name)
    if (!settings.channelNamesEditorEnabled) return value
    parts(settings.prefixesToRemove).forEach { if (value.startsWith(it, ignoreCase = true)) value = value.drop(it.length).trim() }
    parts(settings.suffixesToRemove).forEach { if (value.endsWith(it, ignoreCase = true)) value = value.dropLast(it.length).trim() }
    return value.ifBlank { channelDisplayName(name) }
}

/**
 * The groups column as the appearance settings want it: Favourites and All channels only while
 * their switches are on, the provider groups in playlist order or alphabetically by shown name.
 */
internal fun guideGroups(groups: List<String>, settings: AppearanceSettings): List<String> {
    val (virtual, provider) = groups.partition { isVirtualGuideGroup(it) }
    return virtual.filter {
        (it != FAVOURITES_GROUP || settings.showFavoritesCategory) && (it != ALL_CHANNELS_GROUP || settings.showAllChannelsCategory)
    } + if (settings.groupSorting == "Alphabetically") provider.sortedBy { stripCategoryDisplayTags(it).lowercase() } else provider
}

/**
 * Guide programmes of one channel: the provider's EPG for Xtream streams, else the XMLTV listings
 * matched to the channel's key, moved by the EPG time offset.
 */
internal suspend fun loadGuidePrograms(
    channel: Channel,
    server: String,
    username: String,
    password: String,
    epgTimeOffsetMinutes: Long
): List<LiveGuideProgram> {
    val streamId = channel.streamId
    val provider = if (streamId != null && server.isNotBlank()) {
        XtreamLiveGuideApi.getGuideEpg(server, username, password, streamId).getOrDefault(emptyList())
    } else {
        emptyList()
    }
    val programs = provider.ifEmpty { runCatching { ExternalXmlTvApi.getPrograms(channel.storageKey()) }.getOrDefault(emptyList()) }
    val shift = epgTimeOffsetMinutes * 60_000L
    return programs.map { it.copy(startMillis = it.startMillis + shift, endMillis = it.endMillis + shift) }
}
