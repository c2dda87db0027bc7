/*
 * Stores saved playlists, the active playlist id and per-playlist hidden TV show categories as
 * JSON strings in a preferences DataStore. Reads take one snapshot of the store's data flow with
 * first(). Writes run inside edit blocks, each of which decodes the current string, changes a copy
 * and writes the re-encoded result back in a single read-modify-write. parseStoredPlaylists and
 * encodeStoredPlaylists convert the playlist list to and from JSON, and parsePlaylistCategoryMap
 * and encodePlaylistCategoryMap do the same for the category map keyed by playlist id. When
 * makeActive is set, upsertM3uPlaylist also rewrites the separate source preferences so they name
 * the M3U URL.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only id, name and type are required; every other field defaults to empty, zero or true, and
 * parsing uses the same defaults when a JSON field is absent.
 */
data class StoredPlaylist(
    val id: String,
    val name: String,
    val type: StoredPlaylistType,
    val m3uUrl: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
    val channelCount: Int = 0,
    val movieCount: Int = 0,
    val tvShowCount: Int = 0,
    val expirationDate: String = ""
)

object PlaylistSettings {
    internal val STORED_PLAYLISTS = stringPreferencesKey("stored_playlists_v1")
    internal val ACTIVE_PLAYLIST_ID = stringPreferencesKey("active_playlist_id_v1")
    /**
     * Holds a JSON map from playlist id to the category names the user turned off, so a listed
     * category is hidden and enabling it means removing it.
     */
    internal val HIDDEN_TV_SHOW_CATEGORIES = stringPreferencesKey("hidden_tv_show_categories_v1")

    /**
     * The flag is inverted against the stored list: enabled = true deletes the name from the
     * hidden list, and false adds it.
     */
    suspend fun setTvShowCategoryEnabled(
        context: Context,
        playlistId: String,
        categoryName: String,
        enabled: Boolean
    ) = setCategoryEnabled(context, HIDDEN_TV_SHOW_CATEGORIES, playlistId, categoryName, enabled)

    private suspend fun saveCategoriesForPlaylist(
        context: Context,
        preferenceKey: androidx.datastore.preferences.core.Preferences.Key<String>,
        playlistId: String,
        categories: List<String>
    ) {
        if (playlistId.isBlank()) return
        // Trims, drops blanks and removes case-insensitive duplicates while keeping the first
        // spelling, so [" Drama", "drama", ""] becomes ["Drama"].
        val cleanCategories = categories
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
        // Only this playlist's entry is replaced; entries for other playlist ids are carried over
        // unchanged.
        context.playlistDataStore.edit { preferences ->
            val map = parsePlaylistCategoryMap(preferences[preferenceKey].orEmpty()).toMutableMap()
            map[playlistId] = cleanCategories
            preferences[preferenceKey] = encodePlaylistCategoryMap(map)
        }
    }

    private suspend fun setCategoryEnabled(
        context: Context,
        preferenceKey: androidx.datastore.preferences.core.Preferences.Key<String>,
        playlistId: String,
        categoryName: String,
        enabled: Boolean
    ): Map<String, List<String>> {
        val cleanCategoryName = categoryName.trim()
        // Blank input writes nothing and returns the map as currently stored.
        if (playlistId.isBlank() || cleanCategoryName.isBlank()) {
            return parsePlaylistCategoryMap(context.playlistDataStore.data.first()[preferenceKey].orEmpty())
        }
        // The edit lambda cannot return a value, so the updated map is captured here and is still
        // empty if edit throws.
        var result = emptyMap<String, List<String>>()
        context.playlistDataStore.edit { preferences ->
            val map = parsePlaylistCategoryMap(preferences[preferenceKey].orEmpty()).toMutableMap()
            val existing = map[playlistId].orEmpty()
            map[playlistId] = if (enabled) {
                // Removal ignores case, so enabling "news" also removes a stored "News".
                existing.filterNot { it.equals(cleanCategoryName, ignoreCase = true) }
            } else {
                (existing + cleanCategoryName)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinctBy { it.lowercase(Locale.ROOT) }
            }
            result = map
            preferences[preferenceKey] = encodePlaylistCategoryMap(map)
        }
        return result
    }

    internal fun parseStoredPlaylists(value: String): List<StoredPlaylist> {
        if (value.isBlank()) return emptyList()
        return try {
            val array = JSONArray(value)
            buildList {
                for (index in 0 until array.length()) {
                    // Array elements that are not objects are skipped rather than failing the
                    // whole parse.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    // An unknown or missing type name makes valueOf throw, which is caught here
                    // and turned into null.
                    val type = runCatching { StoredPlaylistType.valueOf(item.optString("type").trim()) }.getOrNull()
                    // Entries lacking an id, a name or a valid type are dropped, and the remaining
                    // entries are still returned.
                    if (id.isBlank() || name.isBlank() || type == null) continue
                    add(
                        StoredPlaylist(
                            id = id,
                            name = name,
                            type = type,
                            m3uUrl = item.optString("m3uUrl"),
                            serverUrl = item.optString("serverUrl"),
                            username = item.optString("username"),
                            password = item.optString("password"),
                            enabled = item.optBoolean("enabled", true),
                            channelCount = item.optInt("channelCount", 0),
                            movieCount = item.optInt("movieCount", 0),
                            tvShowCount = item.optInt("tvShowCount", 0),
                            expirationDate = item.optString("expirationDate")
                        )
                    )
                }
            }
        } catch (exception: Exception) {
            // A string that is not a JSON array reads as no playlists at all.
            emptyList()
        }
    }

    internal fun encodeStoredPlaylists(playlists: List<StoredPlaylist>): String {
        return JSONArray().apply {
            playlists.forEach { playlist ->
                put(
                    JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("type", playlist.type.name)
                        .put("m3uUrl", playlist.m3uUrl)
                        .put("serverUrl", playlist.serverUrl)
                        .put("username", playlist.username)
                        .put("password", playlist.password)
                        .put("enabled", playlist.enabled)
                        .put("channelCount", playlist.channelCount)
                        .put("movieCount", playlist.movieCount)
                        .put("tvShowCount", playlist.tvShowCount)
                        .put("expirationDate", playlist.expirationDate)
                )
            }
        }.toString()
    }

    suspend fun getStoredPlaylists(context: Context): List<StoredPlaylist> {
        return parseStoredPlaylists(context.playlistDataStore.data.first()[STORED_PLAYLISTS].orEmpty())
    }

    suspend fun getActivePlaylistId(context: Context): String {
        // Returns an empty string when no active playlist has been set.
        return context.playlistDataStore.data.first()[ACTIVE_PLAYLIST_ID].orEmpty()
    }

    suspend fun setActivePlaylistId(context: Context, playlistId: String) {
        context.playlistDataStore.edit { preferences ->
            preferences[ACTIVE_PLAYLIST_ID] = playlistId
        }
    }

    suspend fun upsertM3uPlaylist(
        context: Context,
        name: String,
        url: String,
        makeActive: Boolean = true
    ): StoredPlaylist {
        val cleanUrl = url.trim()
        val cleanName = name.trim().ifBlank { "M3U Playlist" }
        // The random id is kept only when no existing M3U entry matches.
        var savedPlaylist = StoredPlaylist(UUID.randomUUID().toString(), cleanName, StoredPlaylistType.M3U, m3uUrl = cleanUrl)
        context.playlistDataStore.edit { preferences ->
            val existing = parseStoredPlaylists(preferences[STORED_PLAYLISTS].orEmpty())
            // An exact URL match wins over a case-insensitive name match, so re-adding a known URL
            // under a new name renames that entry, and a known name with a new URL repoints it.
            val match = existing.firstOrNull { it.type == StoredPlaylistType.M3U && it.m3uUrl == cleanUrl }
                ?: existing.firstOrNull { it.type == StoredPlaylistType.M3U && it.name.equals(cleanName, ignoreCase = true) }
            // The entry is rebuilt from the inputs alone, so a matched entry's counts, enabled
            // flag, expiration date and Xtream fields return to their defaults.
            savedPlaylist = StoredPlaylist(
                id = match?.id ?: savedPlaylist.id,
                name = cleanName,
                type = StoredPlaylistType.M3U,
                m3uUrl = cleanUrl
            )
            // Removing by id and then appending moves the saved playlist to the end of the list.
            val updated = existing.filterNot { it.id == savedPlaylist.id } + savedPlaylist
            preferences[STORED_PLAYLISTS] = encodeStoredPlaylists(updated)
            if (makeActive) {
                // Switches the source preferences to M3U, blanks the Xtream fields and the cached
                // M3U content, and points the active id at this entry.
                preferences[PLAYLIST_SOURCE_TYPE] = PlaylistSourceType.M3U.name
                preferences[M3U_PLAYLIST_URL] = cleanUrl
                preferences[XTREAM_SERVER_URL] = ""
                preferences[XTREAM_USERNAME] = ""
                preferences[XTREAM_PASSWORD] = ""
                preferences[CACHED_M3U_CONTENT] = ""
                preferences[ACTIVE_PLAYLIST_ID] = savedPlaylist.id
            }
        }
        // Holds the matched or newly generated id as written inside edit.
        return savedPlaylist
    }

}
