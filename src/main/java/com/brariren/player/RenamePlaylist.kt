/*
 * Renames a stored playlist through PlaylistSettings and reports the outcome in
 * playlistUpdateMessage. On success it reloads all Compose state derived from stored playlists.
 * Most state holders passed in are only forwarded to reloadStoredPlaylistState, which repopulates
 * them after the rename has been persisted. The message is set last, so it shows either the
 * failure or the name that storage returned.
 */
package com.brariren.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun renamePlaylist(
    context: Context,
    playlistId: String,
    newName: String,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    activePlaylistId: MutableState<String>,
    storedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>,
    playlistUpdateMessage: MutableState<String>
) {
    val renamed = PlaylistSettings.renameStoredPlaylist(
        context = context,
        playlistId = playlistId,
        newName = newName
    )

    // A null result means storage did not rename the playlist. Returning here leaves all reloaded
    // state untouched and changes only the failure message.
    if (renamed == null) {
        playlistUpdateMessage.value = "Unable to rename playlist."
        return
    }

    reloadStoredPlaylistState(
        context = context,
        storedPlaylists = storedPlaylists,
        activePlaylistId = activePlaylistId,
        storedLiveCategoriesByPlaylist = storedLiveCategoriesByPlaylist,
        hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist = restrictedLiveCategoriesByPlaylist,
        storedMovieCategoriesByPlaylist = storedMovieCategoriesByPlaylist,
        hiddenMovieCategoriesByPlaylist = hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist = restrictedMovieCategoriesByPlaylist,
        storedTvShowCategoriesByPlaylist = storedTvShowCategoriesByPlaylist,
        hiddenTvShowCategoriesByPlaylist = hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist = restrictedTvShowCategoriesByPlaylist,
        hiddenLiveChannels = hiddenLiveChannels
    )
    // The message uses renamed.name, the name returned from storage, rather than the raw newName
    // input.
    playlistUpdateMessage.value = "Playlist renamed to ${renamed.name}."
}
