/*
 * Keeps the saved playlists as one encoded string in the playlist DataStore, plus the id of the
 * active playlist. Each method decodes the list, changes it and re-encodes it inside a single edit
 * transaction. The result is captured in a local variable set inside the edit lambda and returned
 * once the edit has completed. When Xtream entries are deleted or replaced, their
 * restricted-category data is cleared through RestrictedCategoryStore after the edit has
 * committed.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import java.util.UUID

object PlaylistSettings {

    /**
     * Matches an existing Xtream entry on trimmed server and username only. The name and password
     * take no part in the match, so saving the same login under a new name updates that entry
     * rather than adding a second one.
     */
    suspend fun upsertXtreamPlaylist(
        context: Context,
        name: String,
        serverUrl: String,
        username: String,
        password: String,
        expirationDate: String,
        makeActive: Boolean
    ): StoredPlaylist {
        val cleanServer = serverUrl.trim()
        val cleanUsername = username.trim()
        // A blank or whitespace-only name falls back to the default label. The UUID is used only
        // when no matching entry exists.
        val cleanName = name.trim().ifBlank { "Xtream Playlist" }
        val playlistId = UUID.randomUUID().toString()

        var saved = StoredPlaylist(
            id = playlistId,
            name = cleanName,
            type = StoredPlaylistType.XTREAM,
            serverUrl = cleanServer,
            username = cleanUsername,
            password = password,
            expirationDate = expirationDate.trim()
        )
        context.playlistDataStore.edit { prefs ->
            val current = prefs[STORED_PLAYLISTS_JSON]
                ?.let { decodePlaylists(it) }
                .orEmpty()
                .toMutableList()

            // An existing Xtream entry for the same server and user is updated in place.
            val index = current.indexOfFirst {
                it.type == StoredPlaylistType.XTREAM &&
                    it.serverUrl == cleanServer &&
                    it.username == cleanUsername
            }
            if (index == -1) {
                current += saved
            } else {
                // Copying from the stored entry keeps its original id and any fields not listed
                // here. An active-playlist id or restricted-category data keyed by that id
                // therefore still points at this entry.
                saved = current[index].copy(
                    name = cleanName,
                    serverUrl = cleanServer,
                    username = cleanUsername,
                    password = password,
                    expirationDate = expirationDate.trim()
                )
                current[index] = saved
            }

            prefs[STORED_PLAYLISTS_JSON] = encodePlaylists(current)
            if (makeActive) {
                // In the update case, saved now holds the existing entry's id, not the freshly
                // generated UUID.
                prefs[ACTIVE_PLAYLIST_ID] = saved.id
            }
        }
        return saved
    }

    /**
     * Unlike upsert, this drops every matching Xtream entry and appends a new one with a fresh id.
     * For example, two older entries for the same server and user leave a single new entry at the
     * end of the list.
     */
    suspend fun installAgentXtreamPlaylist(
        context: Context,
        name: String,
        serverUrl: String,
        username: String,
        password: String
    ): StoredPlaylist {
        val cleanServer = serverUrl.trim()
        val cleanUsername = username.trim()
        val requestedName = name.trim()
        var stalePlaylistIds = emptySet<String>()

        var saved = StoredPlaylist(
            id = UUID.randomUUID().toString(),
            name = requestedName.ifBlank { "Xtream Playlist" },
            type = StoredPlaylistType.XTREAM,
            serverUrl = cleanServer,
            username = cleanUsername,
            password = password
        )
        context.playlistDataStore.edit { prefs ->
            val current = prefs[STORED_PLAYLISTS_JSON]
                ?.let { decodePlaylists(it) }
                .orEmpty()

            // Earlier Xtream entries for the same server and user are replaced by the new one.
            val stale = current.filter {
                it.type == StoredPlaylistType.XTREAM &&
                    it.serverUrl == cleanServer &&
                    it.username == cleanUsername
            }
            stalePlaylistIds = stale.map { it.id }.toSet()
            // With a blank requested name, the new entry inherits the name of the first stale
            // match. It keeps the default label only when there was no match.
            if (requestedName.isBlank()) {
                stale.firstOrNull()?.let { saved = saved.copy(name = it.name) }
            }

            // Stale entries are removed by id, so every duplicate for this login goes, not only
            // the first.
            prefs[STORED_PLAYLISTS_JSON] =
                encodePlaylists(current.filterNot { it.id in stalePlaylistIds } + saved)
        }
        // Runs only after the edit returns. Restricted-category data is cleared once the new list
        // is stored, and it is not cleared if the edit throws.
        for (staleId in stalePlaylistIds) {
            RestrictedCategoryStore.clearPlaylist(context, staleId)
        }
        return saved
    }

    /**
     * Returns null when no entry has this id. It returns the unchanged entry without writing when
     * the entry is already in the requested state.
     */
    suspend fun setStoredPlaylistEnabled(
        context: Context,
        playlistId: String,
        enabled: Boolean
    ): StoredPlaylist? {
        var updated: StoredPlaylist? = null
        context.playlistDataStore.edit { prefs ->
            val current = prefs[STORED_PLAYLISTS_JSON]
                ?.let { decodePlaylists(it) }
                .orEmpty()
                .toMutableList()

            val index = current.indexOfFirst { it.id == playlistId }
            if (index == -1) return@edit

            val target = current[index]
            val newEnabled = enabled
            if (target.enabled == newEnabled) {
                updated = target
                return@edit
            }

            val updatedPlaylist = target.copy(enabled = newEnabled)
            current[index] = updatedPlaylist
            prefs[STORED_PLAYLISTS_JSON] = encodePlaylists(current)
            updated = updatedPlaylist
        }
        return updated
    }

    /**
     * A blank id or a name that trims to blank returns null without opening the DataStore.
     */
    suspend fun renameStoredPlaylist(
        context: Context,
        playlistId: String,
        newName: String
    ): StoredPlaylist? {
        val cleanName = newName.trim()
        if (playlistId.isBlank() || cleanName.isBlank()) return null

        var renamed: StoredPlaylist? = null
        context.playlistDataStore.edit { prefs ->
            val current = prefs[STORED_PLAYLISTS_JSON]
                ?.let { decodePlaylists(it) }
                .orEmpty()
                .toMutableList()

            val index = current.indexOfFirst { it.id == playlistId }
            if (index == -1) return@edit

            val updatedPlaylist = current[index].copy(name = cleanName)
            // The comparison uses copy's structural equality, so renaming to the current name
            // returns the entry without rewriting the list.
            if (current[index] == updatedPlaylist) {
                renamed = current[index]
                return@edit
            }

            current[index] = updatedPlaylist
            prefs[STORED_PLAYLISTS_JSON] = encodePlaylists(current)
            renamed = updatedPlaylist
        }
        return renamed
    }

    /**
     * A null argument keeps the stored value, while an empty string overwrites it. The entry is
     * written back only if at least one field actually changed.
     */
    @Suppress("unused")
    suspend fun updateStoredPlaylistParameters(
        context: Context,
        playlistId: String,
        m3uUrl: String? = null,
        serverUrl: String? = null,
        username: String? = null,
        password: String? = null
    ): StoredPlaylist? {
        if (playlistId.isBlank()) return null

        var updated: StoredPlaylist? = null
        context.playlistDataStore.edit { prefs ->
            val current = prefs[STORED_PLAYLISTS_JSON]
                ?.let { decodePlaylists(it) }
                .orEmpty()
                .toMutableList()

            val index = current.indexOfFirst { it.id == playlistId }
            if (index == -1) return@edit

            val target = current[index]
            val updatedPlaylist = target.copy(
                m3uUrl = m3uUrl ?: target.m3uUrl,
                serverUrl = serverUrl ?: target.serverUrl,
                username = username ?: target.username,
                password = password ?: target.password
            )

            if (target == updatedPlaylist) {
                updated = target
                return@edit
            }
            current[index] = updatedPlaylist
            prefs[STORED_PLAYLISTS_JSON] = encodePlaylists(current)
            updated = updatedPlaylist
        }
        return updated
    }

    /**
     * Returns true only when an entry with this id was found and removed. Its restricted-category
     * data is cleared after the edit has committed.
     */
    suspend fun deleteStoredPlaylist(context: Context, playlistId: String): Boolean {
        if (playlistId.isBlank()) return false
        var removed = false
        context.playlistDataStore.edit { prefs ->
            val current = prefs[STORED_PLAYLISTS_JSON]
                ?.let { decodePlaylists(it) }
                .orEmpty()
                .toMutableList()

            val index = current.indexOfFirst { it.id == playlistId }
            if (index == -1) return@edit

            current.removeAt(index)
            prefs[STORED_PLAYLISTS_JSON] = encodePlaylists(current)
            removed = true
        }
        if (removed) {
            com.brariren.player.RestrictedCategoryStore.clearPlaylist(context, playlistId)
        }
        return removed
    }
}
