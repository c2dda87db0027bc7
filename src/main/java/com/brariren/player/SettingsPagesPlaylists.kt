/*
 * The settings pages of the General, Playlists and Manage categories menus. General holds the
 * preferred audio and subtitle language of PlaybackSettings, the section the app starts in and the
 * start on boot. Playlists lists the stored playlists with their type, counts and expiry; one
 * playlist's page makes it active, enables or disables it, refreshes, renames, edits its
 * connection and deletes it. Manage categories hides and shows the live, movie and TV show
 * categories of each playlist, shows hidden channels again and lifts category restrictions; each
 * change goes through the forwarders the sections read from, so it is seen there at once. The
 * actions that carry the whole app state come from BrariRenApp as suspend functions and run in
 * its scope, so leaving a page does not cancel them.
 */
package com.brariren.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.preferences.core.edit
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The names preferredLanguageCode maps, as the General page offers them. */
private val preferredLanguages = listOf(
    "System", "Provider default", "English", "Spanish", "French", "German", "Italian", "Portuguese", "Arabic",
    "Punjabi", "Hindi", "Russian", "Chinese", "Japanese", "Korean", "Turkish"
)

/** GENERAL: the preferred language, the startup category and the start on boot. */
@Composable
internal fun SettingsGeneralPage(frame: SettingsFrameState, playbackSettings: MutableState<PlaybackSettings>) {
    val context = LocalContext.current
    val bootStartup = remember { mutableStateOf(BootStartupSettingsStore.isEnabled(context)) }
    SettingsRow("Preferred language", playbackSettings.value.preferredLanguage) { frame.open(SettingsPage.GENERAL_PREFERRED_LANGUAGE) }
    SettingsRow("Startup category", DefaultStartupCategorySettingsStore.get(context).displayName) {
        frame.open(SettingsPage.GENERAL_STARTUP_CATEGORY)
    }
    SettingsSwitchRow("Start on boot", bootStartup.value) {
        BootStartupSettingsStore.setEnabled(context, it)
        bootStartup.value = it
    }
}

/** GENERAL_PREFERRED_LANGUAGE: the language is stored, and a player already built is built again with it. */
@Composable
internal fun SettingsPreferredLanguagePage(
    frame: SettingsFrameState,
    playbackSettings: MutableState<PlaybackSettings>,
    player: MutableState<ExoPlayer?>
) {
    val context = LocalContext.current
    for (language in preferredLanguages) {
        SettingsChoiceRow(language, playbackSettings.value.preferredLanguage.equals(language, ignoreCase = true)) {
            val settings = playbackSettings.value.copy(preferredLanguage = language)
            PlaybackSettingsStore.save(context, settings)
            applyPlaybackSettings(context, playbackSettings, player, settings)
            frame.back()
        }
    }
}

/** GENERAL_STARTUP_CATEGORY: the section the next start opens. */
@Composable
internal fun SettingsStartupCategoryPage(frame: SettingsFrameState) {
    val context = LocalContext.current
    val current = DefaultStartupCategorySettingsStore.get(context)
    for (category in DefaultStartupCategory.entries) {
        SettingsChoiceRow(category.displayName, category == current) {
            DefaultStartupCategorySettingsStore.save(context, category)
            frame.back()
        }
    }
}

internal fun settingsPlaylistItems(storedPlaylists: List<StoredPlaylist>, activePlaylistId: String): List<SettingsPlaylistItem> =
    storedPlaylists.map {
        SettingsPlaylistItem(
            it.id, it.name, it.id == activePlaylistId, it.type, it.m3uUrl, it.serverUrl, it.username, it.password,
            it.enabled, it.channelCount, it.movieCount, it.tvShowCount, it.expirationDate
        )
    }

/** Type, counts, expiry and state of a playlist in one line; an expiry in epoch seconds shows as a date. */
private fun playlistSummary(item: SettingsPlaylistItem): String = listOfNotNull(
    if (item.type == StoredPlaylistType.XTREAM) "Xtream" else "M3U",
    "${item.channelCount} channels",
    if (item.type == StoredPlaylistType.XTREAM) "${item.movieCount} movies • ${item.tvShowCount} TV shows" else null,
    item.expirationDate.takeIf { it.isNotBlank() }?.let { raw ->
        "Expires " + (raw.toLongOrNull()?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it * 1000)) } ?: raw)
    },
    if (item.isActive) "Active" else if (!item.enabled) "Disabled" else null
).joinToString(" • ")

/** PLAYLISTS: add a playlist, update them all, and each stored playlist opening its own page. */
@Composable
internal fun SettingsPlaylistsPage(
    frame: SettingsFrameState,
    scope: CoroutineScope,
    storedPlaylists: List<StoredPlaylist>,
    activePlaylistId: String,
    playlistUpdateMessage: MutableState<String>,
    isUpdatingPlaylists: Boolean,
    onAddPlaylist: () -> Unit,
    updatePlaylists: suspend () -> Unit
) {
    SettingsRow("Add playlist", onClick = onAddPlaylist)
    SettingsRow("Update playlists", if (isUpdatingPlaylists) "Updating..." else null) { scope.launch { updatePlaylists() } }
    SettingsMessage(playlistUpdateMessage.value)
    for (item in settingsPlaylistItems(storedPlaylists, activePlaylistId)) {
        SettingsRow(item.name, playlistSummary(item), key = item.id) { frame.open(SettingsPage.PLAYLIST_DETAIL, item.id) }
    }
}

/** PLAYLIST_DETAIL: the actions on the playlist whose id is the entry's argument. */
@Composable
internal fun SettingsPlaylistDetailPage(
    frame: SettingsFrameState,
    entry: SettingsStackEntry,
    scope: CoroutineScope,
    storedPlaylists: List<StoredPlaylist>,
    activePlaylistId: String,
    playlistUpdateMessage: MutableState<String>,
    playlistError: MutableState<String>,
    activate: suspend (StoredPlaylist) -> Boolean,
    setEnabled: suspend (String, Boolean) -> Unit,
    updatePlaylists: suspend () -> Unit,
    deletePlaylist: suspend (String) -> Unit
) {
    val playlist = storedPlaylists.firstOrNull { it.id == entry.argument }
    val item = playlist?.let { settingsPlaylistItems(listOf(it), activePlaylistId).single() }
    if (playlist == null || item == null) {
        SettingsMessage(playlistUpdateMessage.value.ifBlank { "Playlist was not found." })
        return
    }
    SettingsMessage(item.name + " • " + playlistSummary(item))
    if (!item.isActive && item.enabled) SettingsRow("Make active") {
        scope.launch {
            playlistUpdateMessage.value = "Activating ${item.name}..."
            playlistUpdateMessage.value = if (activate(playlist)) "${item.name} is active." else playlistError.value
        }
    }
    SettingsSwitchRow("Enabled", item.enabled) { enabled -> scope.launch { setEnabled(item.id, enabled) } }
    SettingsRow("Refresh") { scope.launch { updatePlaylists() } }
    SettingsRow("Rename") { frame.open(SettingsPage.PLAYLIST_RENAME, item.id) }
    SettingsRow("Parameters") { frame.open(SettingsPage.PLAYLIST_PARAMETERS, item.id) }
    SettingsRow("Delete") {
        scope.launch {
            deletePlaylist(item.id)
            if (frame.current == entry) frame.back()
        }
    }
    SettingsMessage(playlistUpdateMessage.value)
}

/** PLAYLIST_RENAME: a new name for the playlist of the entry's argument. */
@Composable
internal fun SettingsPlaylistRenamePage(
    frame: SettingsFrameState,
    entry: SettingsStackEntry,
    scope: CoroutineScope,
    storedPlaylists: List<StoredPlaylist>,
    rename: suspend (String, String) -> Unit
) {
    val name = remember { mutableStateOf(storedPlaylists.firstOrNull { it.id == entry.argument }?.name.orEmpty()) }
    SettingsTextField("Name", name)
    SettingsRow("Save") {
        scope.launch {
            rename(entry.argument, name.value)
            if (frame.current == entry) frame.back()
        }
    }
}

/**
 * PLAYLIST_PARAMETERS: the server and login of an Xtream playlist, or the URL of an M3U one. Saved
 * parameters are tried at once: the active playlist is loaded again, another one is signed in to
 * or downloaded, and a failure shows its message.
 */
@Composable
internal fun SettingsPlaylistParametersPage(
    entry: SettingsStackEntry,
    scope: CoroutineScope,
    storedPlaylists: List<StoredPlaylist>,
    activePlaylistId: String,
    playlistUpdateMessage: MutableState<String>,
    playlistError: MutableState<String>,
    activate: suspend (StoredPlaylist) -> Boolean,
    reloadPlaylists: suspend () -> Unit
) {
    val context = LocalContext.current
    val playlist = storedPlaylists.firstOrNull { it.id == entry.argument } ?: return SettingsMessage("Playlist was not found.")
    val url = remember { mutableStateOf(playlist.m3uUrl) }
    val server = remember { mutableStateOf(playlist.serverUrl) }
    val username = remember { mutableStateOf(playlist.username) }
    val password = remember { mutableStateOf(playlist.password) }
    val xtream = playlist.type == StoredPlaylistType.XTREAM
    if (xtream) {
        SettingsTextField("Server", server, uri = true)
        SettingsTextField("Username", username)
        SettingsTextField("Password", password, password = true)
    } else {
        SettingsTextField("Playlist URL", url, uri = true)
    }
    SettingsRow("Save") {
        scope.launch {
            val updated = Ref.ObjectRef<StoredPlaylist?>()
            context.playlistDataStore.edit { preferences ->
                updateStoredPlaylistParameters(preferences, updated, url.value, server.value, username.value, password.value, playlist.id)
            }
            reloadPlaylists()
            val saved = updated.element
            if (saved == null) {
                playlistUpdateMessage.value = "Unable to save the parameters."
                return@launch
            }
            playlistUpdateMessage.value = "Connecting..."
            val error = when {
                saved.id == activePlaylistId -> if (activate(saved)) null else playlistError.value
                xtream -> XtreamApi.authenticate(saved.serverUrl, saved.username, saved.password).exceptionOrNull()?.message
                else -> PlaylistLoader.load(saved.m3uUrl).exceptionOrNull()?.message
            }
            playlistUpdateMessage.value = error ?: "Parameters saved."
        }
    }
    SettingsMessage(playlistUpdateMessage.value)
}

/** MANAGE_CATEGORIES: the hide and restrict pages; the category lists are read from the provider once when they are missing. */
@Composable
internal fun SettingsManageCategoriesPage(frame: SettingsFrameState, refreshCategories: () -> Any?, hasCategories: Boolean) {
    LaunchedEffect(Unit) { if (!hasCategories) refreshCategories() }
    for (item in ManageCategoriesFocusItem.entries) {
        val page = when (item) {
            ManageCategoriesFocusItem.HIDDEN_CHANNELS -> SettingsPage.LIVE_TV_HIDDEN_CHANNELS
            ManageCategoriesFocusItem.LIVE_TV -> SettingsPage.LIVE_TV_HIDE_UNHIDE
            ManageCategoriesFocusItem.MOVIES -> SettingsPage.MOVIE_HIDE_UNHIDE
            ManageCategoriesFocusItem.TV_SHOWS -> SettingsPage.TV_SHOW_HIDE_UNHIDE
            ManageCategoriesFocusItem.RESTRICTED -> SettingsPage.RESTRICTED_CATEGORIES
        }
        SettingsRow(settingsPageTitle(page)) { frame.open(page) }
    }
    SettingsRow("Refresh categories") { refreshCategories() }
}

/**
 * LIVE_TV_HIDE_UNHIDE, MOVIE_HIDE_UNHIDE, TV_SHOW_HIDE_UNHIDE: each playlist's categories, on
 * when shown; onToggle gets the playlist id, the category and whether it is shown from now on.
 */
@Composable
internal fun SettingsCategoryVisibilityPage(
    storedPlaylists: List<StoredPlaylist>,
    storedCategoriesByPlaylist: Map<String, List<String>>,
    hiddenCategoriesByPlaylist: Map<String, List<String>>,
    onToggle: (String?, String?, Boolean) -> Any?
) {
    val groups = storedPlaylists.map { playlist ->
        val hidden = hiddenCategoriesByPlaylist[playlist.id].orEmpty()
        SettingsLiveCategoryPlaylist(playlist.id, playlist.name, storedCategoriesByPlaylist[playlist.id].orEmpty().map { name ->
            SettingsLiveCategoryItem(name, hidden.none { it.equals(name, ignoreCase = true) })
        })
    }.filter { it.categories.isNotEmpty() }
    if (groups.isEmpty()) SettingsMessage("No categories yet.")
    for (group in groups) {
        SettingsMessage(group.playlistName)
        for (category in group.categories) {
            SettingsSwitchRow(category.name, category.enabled, key = group.playlistId + "/" + category.name) {
                onToggle(group.playlistId, category.name, it)
            }
        }
    }
}

/**
 * The live categories page. The guide shows the change at once: the hidden map and the shown
 * groups are changed here before LiveCategoryToggleCallback stores it, and setLiveCategoryVisibility puts
 * them back from storage if storing fails.
 */
@Composable
internal fun SettingsLiveCategoriesPage(
    scope: CoroutineScope,
    storedPlaylists: List<StoredPlaylist>,
    storedLiveCategoriesByPlaylist: Map<String, List<String>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String>,
    allLiveGuideGroups: List<String>,
    liveChannelsByGroupCache: Map<String, List<Channel>>,
    channelGroups: MutableState<List<String>>,
    allChannels: MutableState<List<Channel>>,
    selectedGroup: MutableState<String>,
    recentLiveChannelKeys: MutableState<List<String>>,
    liveChannelsByKeyCache: Map<String, Channel>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    channels: MutableState<List<Channel>>
) {
    val context = LocalContext.current
    val store = LiveCategoryToggleCallback.create(
        scope, hiddenLiveCategoriesByPlaylist, activePlaylistId, allLiveGuideGroups, liveChannelsByGroupCache, channelGroups,
        allChannels, selectedGroup, recentLiveChannelKeys, liveChannelsByKeyCache, favouriteLiveChannelKeys, channels, context
    )
    SettingsCategoryVisibilityPage(storedPlaylists, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist.value) { playlistId, name, shown ->
        val id = playlistId.orEmpty()
        val hidden = hiddenLiveCategoriesByPlaylist.value[id].orEmpty().filterNot { it.equals(name, ignoreCase = true) }
        hiddenLiveCategoriesByPlaylist.value = hiddenLiveCategoriesByPlaylist.value + (id to if (shown) hidden else hidden + name.orEmpty())
        if (id == activePlaylistId.value) applyLiveCategoryVisibility(
            allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, hiddenLiveCategoriesByPlaylist, activePlaylistId,
            selectedGroup, recentLiveChannelKeys, liveChannelsByKeyCache, favouriteLiveChannelKeys, channels
        )
        store(playlistId, name, shown)
    }
}

/** LIVE_TV_HIDDEN_CHANNELS: the hidden channels of each playlist; OK shows one again in its group. */
@Composable
internal fun SettingsHiddenChannelsPage(
    storedPlaylists: List<StoredPlaylist>,
    hiddenLiveChannels: List<StoredHiddenLiveChannel>,
    unhide: (String?, String?) -> Any?
) {
    val groups = hiddenLiveChannels.groupBy { it.playlistId }.map { (playlistId, hidden) ->
        SettingsHiddenChannelPlaylist(
            playlistId, storedPlaylists.firstOrNull { it.id == playlistId }?.name.orEmpty(),
            hidden.map { SettingsHiddenChannelItem(it.channelKey, it.channelName, it.groupName) }
        )
    }
    if (groups.isEmpty()) SettingsMessage("No hidden channels.")
    for (group in groups) {
        SettingsMessage(group.playlistName)
        for (channel in group.channels) {
            SettingsRow(channel.channelName, channel.groupName.ifBlank { null }, key = group.playlistId + "/" + channel.channelKey) {
                unhide(channel.channelKey, group.playlistId)
            }
        }
    }
}

/** RESTRICTED_CATEGORIES: the restricted categories of every playlist; OK lifts a restriction. */
@Composable
internal fun SettingsRestrictedCategoriesPage(
    storedPlaylists: List<StoredPlaylist>,
    restrictedLiveCategoriesByPlaylist: Map<String, List<String>>,
    restrictedMovieCategoriesByPlaylist: Map<String, List<String>>,
    restrictedTvShowCategoriesByPlaylist: Map<String, List<String>>,
    unrestrict: (RestrictedCategoryKind?, String?, String?) -> Any?
) {
    val items = storedPlaylists.flatMap { playlist ->
        listOf(
            RestrictedCategoryKind.LIVE_TV to restrictedLiveCategoriesByPlaylist,
            RestrictedCategoryKind.MOVIES to restrictedMovieCategoriesByPlaylist,
            RestrictedCategoryKind.TV_SHOWS to restrictedTvShowCategoriesByPlaylist
        ).flatMap { (kind, byPlaylist) ->
            byPlaylist[playlist.id].orEmpty().map { SettingsRestrictedCategoryItem(playlist.id, playlist.name, it, kind) }
        }
    }
    if (items.isEmpty()) SettingsMessage("No restricted categories.")
    for (item in items) {
        val kind = when (item.kind) {
            RestrictedCategoryKind.LIVE_TV -> "Live TV"
            RestrictedCategoryKind.MOVIES -> "Movies"
            RestrictedCategoryKind.TV_SHOWS -> "TV Shows"
        }
        SettingsRow(item.categoryName, "$kind • ${item.playlistName}", key = "${item.playlistId}/${item.kind}/${item.categoryName}") {
            unrestrict(item.kind, item.playlistId, item.categoryName)
        }
    }
}
