/*
 * Converts the app's stored preference strings into typed values and back. Each parse function has
 * an encode function that writes the same text format. A caller reads a value under one of the
 * keys, parses it, changes it, then encodes it and writes it back under the same key. The formats
 * differ by key: comma-separated Base64 items, comma-separated ints, records split by "|" and ":",
 * and JSON arrays or objects. The parsers drop bad entries or return an empty result on blank or
 * malformed input, so damaged stored text yields missing data rather than an exception.
 */
package com.brariren.player

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

// Preference keys and the codecs that turn stored strings (lists, ids, progress maps,
// hidden channels and category maps) into values and back.
object PlaylistSettings {
    /**
     * Every key holds a single string, so each structured value below is stored as one encoded
     * string and must be read back through its matching parse function.
     */
    internal val PLAYLIST_URL = stringPreferencesKey("playlist_url")
    internal val XTREAM_SERVER_URL = stringPreferencesKey("xtream_server_url")
    internal val XTREAM_USERNAME = stringPreferencesKey("xtream_username")
    internal val XTREAM_PASSWORD = stringPreferencesKey("xtream_password")
    internal val RECENT_MOVIE_IDS = stringPreferencesKey("recent_movie_ids")
    internal val RECENT_SERIES_IDS = stringPreferencesKey("recent_series_ids")
    internal val MOVIE_PROGRESS = stringPreferencesKey("movie_playback_progress")
    internal val EPISODE_PROGRESS = stringPreferencesKey("episode_playback_progress")
    internal val SERIES_LAST_EPISODE = stringPreferencesKey("series_last_episode")
    internal val RECENT_LIVE_CHANNEL_KEYS = stringPreferencesKey("recent_live_channel_keys")
    internal val FAVOURITE_LIVE_CHANNEL_KEYS = stringPreferencesKey("favourite_live_channel_keys")
    internal val HIDDEN_LIVE_CHANNEL_KEYS = stringPreferencesKey("hidden_live_channel_keys")
    internal val HIDDEN_LIVE_CHANNEL_DETAILS = stringPreferencesKey("hidden_live_channel_details_v1")
    internal val LAST_LIVE_CHANNEL_KEY = stringPreferencesKey("last_live_channel_key")
    internal val STORED_PLAYLISTS = stringPreferencesKey("stored_playlists_v1")
    internal val ACTIVE_PLAYLIST_ID = stringPreferencesKey("active_playlist_id_v1")
    internal val STORED_LIVE_CATEGORIES = stringPreferencesKey("stored_live_categories_v1")
    internal val HIDDEN_LIVE_CATEGORIES = stringPreferencesKey("hidden_live_categories_v1")
    internal val STORED_MOVIE_CATEGORIES = stringPreferencesKey("stored_movie_categories_v1")
    internal val HIDDEN_MOVIE_CATEGORIES = stringPreferencesKey("hidden_movie_categories_v1")
    internal val STORED_TV_SHOW_CATEGORIES = stringPreferencesKey("stored_tv_show_categories_v1")
    internal val HIDDEN_TV_SHOW_CATEGORIES = stringPreferencesKey("hidden_tv_show_categories_v1")
    internal val PLAYLIST_SOURCE_TYPE = stringPreferencesKey("playlist_source_type")
    internal val CACHED_M3U_CONTENT = stringPreferencesKey("cached_m3u_content")
    /**
     * Splits on commas and decodes each piece from Base64 as UTF-8. A piece that fails to decode
     * is dropped instead of failing the whole list. Blank and repeated values are then removed,
     * keeping the first occurrence and the original order.
     */
    internal fun parseStringList(value: String): List<String> {
        if (value.isBlank()) {
            return emptyList()
        }
        return value.split(",")
            .mapNotNull { item ->
                try {
                    String(
                        bytes = Base64.decode(item, Base64.NO_WRAP),
                        charset = Charsets.UTF_8
                    )
                } catch (_: Exception) {
                    null
                }
            }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Base64 output never contains a comma, so a value that holds commas still round-trips as one
     * item: "a,b" is stored as "YSxi" and is not split in two when parsed.
     */
    internal fun encodeStringList(values: List<String>): String {
        return values
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(",") { value ->
                Base64.encodeToString(
                    value.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
            }
    }

    /**
     * Each array element must be an object with a non-blank playlistId, channelKey and
     * channelName, while groupName may be blank. Incomplete elements are skipped, and text that is
     * not a JSON array yields an empty list. distinctBy keeps only the first entry for each
     * channelKey, even when the entries come from different playlists.
     */
    internal fun parseHiddenLiveChannelDetails(value: String): List<StoredHiddenLiveChannel> {
        if (value.isBlank()) {
            return emptyList()
        }
        return try {
            val array = JSONArray(value)
            buildList {
                for (index in 0 until array.length()) {
                    // optJSONObject yields null for an element that is not an object, so numbers
                    // or strings in the array are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val playlistId = item.optString("playlistId").trim()
                    val channelKey = item.optString("channelKey").trim()
                    val channelName = item.optString("channelName").trim()
                    val groupName = item.optString("groupName").trim()
                    if (playlistId.isBlank() || channelKey.isBlank() || channelName.isBlank()) {
                        continue
                    }
                    add(
                        StoredHiddenLiveChannel(
                            playlistId = playlistId,
                            channelKey = channelKey,
                            channelName = channelName,
                            groupName = groupName
                        )
                    )
                }
            }.distinctBy { it.channelKey }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Applies the same required-field check and first-wins channelKey dedupe as the parser, so
     * every entry written here is accepted on reading. The parser also trims each field, which
     * this encoder does not do.
     */
    internal fun encodeHiddenLiveChannelDetails(items: List<StoredHiddenLiveChannel>): String {
        val array = JSONArray()
        items
            .filter {
                it.playlistId.isNotBlank() &&
                    it.channelKey.isNotBlank() &&
                    it.channelName.isNotBlank()
            }
            .distinctBy { it.channelKey }
            .forEach { channel ->
                array.put(
                    JSONObject()
                        .put("playlistId", channel.playlistId)
                        .put("channelKey", channel.channelKey)
                        .put("channelName", channel.channelName)
                        .put("groupName", channel.groupName)
                )
            }
        return array.toString()
    }

    /**
     * Pieces that are not integers are skipped, including the single empty piece produced by a
     * blank string. At most 10 distinct ids are kept, and the first occurrences win: "5, 3,5,x"
     * gives [5, 3].
     */
    internal fun parseRecentIds(value: String): List<Int> {
        return value.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .distinct()
            .take(Constants.RECENTLY_WATCHED_UI_COUNT)
    }

    /**
     * Uses the same dedupe and 10-item cap as the parser, so only the first ten distinct ids in
     * the given order are stored.
     */
    internal fun encodeRecentIds(ids: List<Int>): String {
        return ids.distinct().take(Constants.RECENTLY_WATCHED_UI_COUNT).joinToString(",")
    }

    /**
     * Records look like "id:positionMs:durationMs" and are joined by "|". For example,
     * "12:60000:5400000|7:oops:1" gives {12 to (60000, 5400000)}, and the second record is dropped
     * because its position is not a number. A record whose movie id appears again replaces the
     * earlier one through toMap.
     */
    internal fun parseMovieProgress(value: String): MutableMap<Int, SavedPlaybackProgress> {
        return value.split("|")
            .mapNotNull { entry ->
                val parts = entry.split(":")
                if (parts.size != 3) {
                    return@mapNotNull null
                }
                val movieId = parts[0].toIntOrNull() ?: return@mapNotNull null
                val positionMs = parts[1].toLongOrNull() ?: return@mapNotNull null
                // An unreadable duration does not drop the record. It becomes 0, and negative
                // numbers are clamped to 0 below.
                val durationMs = parts[2].toLongOrNull() ?: 0L
                movieId to SavedPlaybackProgress(
                    positionMs = positionMs.coerceAtLeast(0L),
                    durationMs = durationMs.coerceAtLeast(0L)
                )
            }
            .toMap().toMutableMap()
    }

    /**
     * An empty map encodes to "", which parses back to an empty map because the lone empty record
     * has only one part.
     */
    internal fun encodeMovieProgress(progress: Map<Int, SavedPlaybackProgress>): String {
        return progress.entries.joinToString("|") { entry ->
            "${entry.key}:${entry.value.positionMs}:${entry.value.durationMs}"
        }
    }

    /**
     * Builds the key used by the episode progress map: (42, 1, 3) gives "42-1-3". The key contains
     * no ":" or "|", so it fits the record format below.
     */
    internal fun episodeKey(seriesId: Int, seasonNumber: Int, episodeNumber: Int): String {
        return "$seriesId-$seasonNumber-$episodeNumber"
    }

    /**
     * Uses the same record format and clamping as movie progress, but the first field is a string
     * key such as the output of episodeKey. The key is trimmed, and blank keys are dropped.
     */
    internal fun parseEpisodeProgress(value: String): MutableMap<String, SavedPlaybackProgress> {
        return value.split("|")
            .mapNotNull { entry ->
                val parts = entry.split(":")
                // A key containing ":" would split into more than three parts, so its record is
                // discarded here.
                if (parts.size != 3) {
                    return@mapNotNull null
                }
                val key = parts[0].trim()
                if (key.isBlank()) {
                    return@mapNotNull null
                }
                val positionMs = parts[1].toLongOrNull() ?: return@mapNotNull null
                val durationMs = parts[2].toLongOrNull() ?: 0L
                key to SavedPlaybackProgress(
                    positionMs = positionMs.coerceAtLeast(0L),
                    durationMs = durationMs.coerceAtLeast(0L)
                )
            }
            .toMap().toMutableMap()
    }

    internal fun encodeEpisodeProgress(progress: Map<String, SavedPlaybackProgress>): String {
        return progress.entries.joinToString("|") { entry ->
            "${entry.key}:${entry.value.positionMs}:${entry.value.durationMs}"
        }
    }

    /**
     * Records look like "seriesId:season:episode" and map a series to a (season, episode) pair.
     * Unlike progress records, all three fields must be integers or the record is dropped. For a
     * repeated series id, the later record wins.
     */
    internal fun parseSeriesLastEpisode(value: String): MutableMap<Int, Pair<Int, Int>> {
        return value.split("|")
            .mapNotNull { entry ->
                val parts = entry.split(":")
                if (parts.size != 3) {
                    return@mapNotNull null
                }
                val seriesId = parts[0].toIntOrNull() ?: return@mapNotNull null
                val seasonNumber = parts[1].toIntOrNull() ?: return@mapNotNull null
                val episodeNumber = parts[2].toIntOrNull() ?: return@mapNotNull null
                seriesId to (seasonNumber to episodeNumber)
            }
            .toMap().toMutableMap()
    }

    /**
     * Writes the pair as season then episode, matching the field order the parser reads.
     */
    internal fun encodeSeriesLastEpisode(entries: Map<Int, Pair<Int, Int>>): String {
        return entries.entries.joinToString("|") { entry ->
            "${entry.key}:${entry.value.first}:${entry.value.second}"
        }
    }

    /**
     * Reads a JSON object that maps a playlist id to an array of category names. Within each
     * playlist, names are trimmed, blanks are dropped and duplicates are removed ignoring case,
     * keeping the first spelling: ["News", "news ", " "] gives ["News"]. Playlists whose value is
     * not an array or ends up empty are left out, and invalid JSON yields an empty map.
     */
    internal fun parsePlaylistCategoryMap(value: String): Map<String, List<String>> {
        if (value.isBlank()) {
            return emptyMap()
        }
        return try {
            val root = JSONObject(value)
            buildMap {
                val keys = root.keys()
                while (keys.hasNext()) {
                    val playlistId = keys.next().trim()
                    if (playlistId.isBlank()) {
                        continue
                    }
                    val array = root.optJSONArray(playlistId) ?: continue
                    val values = buildList<String> {
                        for (index in 0 until array.length()) {
                            val item = array.optString(index).trim()
                            // Inside buildList, none checks the names already added for this
                            // playlist, which makes the dedupe case-insensitive and first-wins.
                            if (item.isNotBlank() && none { it.equals(item, ignoreCase = true) }) {
                                add(item)
                            }
                        }
                    }
                    if (values.isNotEmpty()) {
                        put(playlistId, values)
                    }
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Cleans the names the same way the parser does, comparing them by lowercase. Blank playlist
     * ids and playlists with no remaining names are left out, so an empty map is written as "{}".
     */
    internal fun encodePlaylistCategoryMap(values: Map<String, List<String>>): String {
        val root = JSONObject()
        values.forEach { (playlistId, categories) ->
            if (playlistId.isBlank()) {
                return@forEach
            }
            val array = JSONArray()
            categories
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }
                .forEach { array.put(it) }
            if (array.length() > 0) {
                root.put(playlistId, array)
            }
        }
        return root.toString()
    }

    /*
     * Keeps, for each playlist, the categories it offers and the categories the user has hidden,
     * separately for live, movie and TV show content. Each of these maps lives in one string
     * preference of the playlist DataStore. parsePlaylistCategoryMap turns that string into a
     * playlist-id-to-names map, and encodePlaylistCategoryMap turns it back. Readers take the first
     * DataStore snapshot, while writers read, change and write inside one edit block. Live writes are
     * spelled out here, and movie and TV show writes pass their preference key to shared helpers.
     */
    /**
     * Each key holds one whole formatted map, so any change to a single playlist rewrites that
     * key's entry for every playlist.
     *
     * A missing preference is passed to the parser as an empty string, so first use needs no
     * setup.
     */
    suspend fun getStoredLiveCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            context.playlistDataStore.data.first()[STORED_LIVE_CATEGORIES].orEmpty()
        )

    suspend fun getHiddenLiveCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            context.playlistDataStore.data.first()[HIDDEN_LIVE_CATEGORIES].orEmpty()
        )

    suspend fun saveLiveCategoriesForPlaylist(
        context: Context,
        playlistId: String,
        categories: List<String>
    ) {
        // A blank playlist id returns without writing anything.
        if (playlistId.isBlank()) return
        // Trims, drops blanks and removes case-insensitive duplicates, keeping the first spelling:
        // ["News ", "news", "", "Sports"] becomes ["News", "Sports"].
        val cleansed = categories
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
        // The stored and hidden lists change in the same edit, so the hidden list is pruned
        // against the new stored list in one step.
        context.playlistDataStore.edit { prefs ->
            val storedMap = parsePlaylistCategoryMap(prefs[STORED_LIVE_CATEGORIES].orEmpty()).toMutableMap()
            // Replaces this playlist's list instead of merging it, and an empty cleansed list is
            // still kept as an entry.
            storedMap[playlistId] = cleansed
            prefs[STORED_LIVE_CATEGORIES] = encodePlaylistCategoryMap(storedMap)

            val hiddenMap = parsePlaylistCategoryMap(prefs[HIDDEN_LIVE_CATEGORIES].orEmpty()).toMutableMap()
            // Hidden names that are no longer offered are dropped, and the match is exact and
            // case-sensitive: hidden ["Kids", "Old"] with new ["Kids", "News"] leaves ["Kids"].
            val hidden = hiddenMap[playlistId].orEmpty().filter { it in cleansed }
            // A playlist with nothing hidden gets no entry rather than an empty list.
            if (hidden.isEmpty()) {
                hiddenMap.remove(playlistId)
            } else {
                hiddenMap[playlistId] = hidden
            }
            prefs[HIDDEN_LIVE_CATEGORIES] = encodePlaylistCategoryMap(hiddenMap)
        }
    }

    /**
     * Returns the hidden map for all playlists, not just the changed one.
     */
    suspend fun setLiveCategoryEnabled(
        context: Context,
        playlistId: String,
        categoryName: String,
        enabled: Boolean
    ): Map<String, List<String>> {
        val cleanCategory = categoryName.trim()
        // With blank input nothing is written, and the current hidden map is returned as it
        // stands.
        if (playlistId.isBlank() || cleanCategory.isBlank()) {
            return getHiddenLiveCategoriesByPlaylist(context)
        }
        var updated = emptyMap<String, List<String>>()
        context.playlistDataStore.edit { prefs ->
            val hiddenMap = parsePlaylistCategoryMap(prefs[HIDDEN_LIVE_CATEGORIES].orEmpty()).toMutableMap()
            val hidden = hiddenMap[playlistId].orEmpty().toMutableList()
            // The check ignores case, so hiding "sports" while "Sports" is already hidden adds
            // nothing.
            val isHiddenNow = hidden.any { it.equals(cleanCategory, ignoreCase = true) }
            val shouldHide = !enabled
            if (shouldHide) {
                if (!isHiddenNow) {
                    hidden.add(cleanCategory)
                }
            } else {
                // Enabling removes every case variant of the name.
                hidden.removeAll { it.equals(cleanCategory, ignoreCase = true) }
            }
            if (hidden.isEmpty()) {
                hiddenMap.remove(playlistId)
            } else {
                // Collapses case duplicates that may already be in the stored list.
                hiddenMap[playlistId] = hidden.distinctBy { it.lowercase() }
            }
            prefs[HIDDEN_LIVE_CATEGORIES] = encodePlaylistCategoryMap(hiddenMap)
            // The map captured here is the one just written, so the caller gets it without a
            // second read.
            updated = hiddenMap
        }
        return updated
    }

    suspend fun getStoredMovieCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            context.playlistDataStore.data.first()[STORED_MOVIE_CATEGORIES].orEmpty()
        )

    suspend fun getHiddenMovieCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            context.playlistDataStore.data.first()[HIDDEN_MOVIE_CATEGORIES].orEmpty()
        )

    /**
     * Only the stored-movie key is passed to the helper.
     */
    suspend fun saveMovieCategoriesForPlaylist(
        context: Context,
        playlistId: String,
        categories: List<String>
    ) {
        saveCategoriesForPlaylist(
            context = context,
            preferenceKey = STORED_MOVIE_CATEGORIES,
            playlistId = playlistId,
            categories = categories
        )
    }

    /**
     * Uses the hidden-movie key with the shared helper and returns whatever map that helper gives
     * back.
     */
    suspend fun setMovieCategoryEnabled(
        context: Context,
        playlistKey: String,
        categoryName: String,
        enabled: Boolean
    ): Map<String, List<String>> =
        setCategoryEnabled(
            context = context,
            preferenceKey = HIDDEN_MOVIE_CATEGORIES,
            playlistId = playlistKey,
            categoryName = categoryName,
            enabled = enabled
        )

    suspend fun getStoredTvShowCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            context.playlistDataStore.data.first()[STORED_TV_SHOW_CATEGORIES].orEmpty()
        )

    suspend fun getHiddenTvShowCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            context.playlistDataStore.data.first()[HIDDEN_TV_SHOW_CATEGORIES].orEmpty()
        )

    /**
     * Works like the movie save, with the stored TV show key passed to the same helper.
     */
    suspend fun saveTvShowCategoriesForPlaylist(
        context: Context,
        playlistId: String,
        categories: List<String>
    ) {
        saveCategoriesForPlaylist(
            context = context,
            preferenceKey = STORED_TV_SHOW_CATEGORIES,
            playlistId = playlistId,
            categories = categories
        )
    }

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
    /**
     * Holds a JSON map from playlist id to the category names the user turned off, so a listed
     * category is hidden and enabling it means removing it.
     */

    /**
     * The flag is inverted against the stored list: enabled = true deletes the name from the
     * hidden list, and false adds it.
     */
    suspend fun setTvShowCategoryEnabled(
        context: Context,
        playlistKey: String,
        categoryName: String,
        enabled: Boolean
    ) = setCategoryEnabled(context, HIDDEN_TV_SHOW_CATEGORIES, playlistKey, categoryName, enabled)

    private suspend fun saveCategoriesForPlaylist(
        context: Context,
        preferenceKey: Preferences.Key<String>,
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
        preferenceKey: Preferences.Key<String>,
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
                            expirationDate = item.optString("expirationDate"),
                            vodOnly = item.optBoolean("vodOnly", false)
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
                        .put("vodOnly", playlist.vodOnly)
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
                preferences[PLAYLIST_SOURCE_TYPE] = StoredPlaylistType.M3U.name
                preferences[PLAYLIST_URL] = cleanUrl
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

    /*
     * Keeps the saved playlists as one encoded string in the playlist DataStore, plus the id of the
     * active playlist. Each method decodes the list, changes it and re-encodes it inside a single edit
     * transaction. The result is captured in a local variable set inside the edit lambda and returned
     * once the edit has completed. When Xtream entries are deleted or replaced, their
     * restricted-category data is cleared through RestrictedCategoryStore after the edit has
     * committed.
     */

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
            val current = prefs[STORED_PLAYLISTS]
                ?.let { parseStoredPlaylists(it) }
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

            prefs[STORED_PLAYLISTS] = encodeStoredPlaylists(current)
            if (makeActive) {
                // In the update case, saved now holds the existing entry's id, not the freshly
                // generated UUID.
                prefs[ACTIVE_PLAYLIST_ID] = saved.id
            }
        }
        return saved
    }

    /**
     * Unlike upsert, this leaves the agent's playlist as the only stored one: a matching Xtream
     * entry keeps its id, otherwise a new one with a fresh id is stored, and every other entry goes.
     */
    suspend fun installAgentXtreamPlaylist(
        context: Context,
        profileName: String,
        serverUrl: String,
        username: String,
        password: String
    ): StoredPlaylist {
        val cleanServer = serverUrl.trim()
        val cleanUsername = username.trim()
        val requestedName = profileName.trim()
        var stalePlaylistIds = emptySet<String>()

        var saved = StoredPlaylist(
            id = UUID.randomUUID().toString(),
            name = requestedName.ifBlank { "Xtream Playlist" },
            type = StoredPlaylistType.XTREAM,
            serverUrl = cleanServer,
            username = cleanUsername,
            password = password
        )
        val activePlaylist = Ref.ObjectRef<StoredPlaylist>().apply { element = saved }
        val staleIds = Ref.ObjectRef<Set<String>>().apply { element = emptySet() }
        context.playlistDataStore.edit { prefs ->
            // The agent's playlist becomes the single stored playlist and the active one; every
            // other stored id is stale.
            prefs.installAgentXtreamPlaylist(requestedName, activePlaylist, cleanServer, cleanUsername, password, staleIds)
        }
        stalePlaylistIds = staleIds.element
        saved = activePlaylist.element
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
            val current = prefs[STORED_PLAYLISTS]
                ?.let { parseStoredPlaylists(it) }
                .orEmpty()
                .toMutableList()

            val index = current.indexOfFirst { it.id == playlistId }
            if (index == -1) return@edit

            val target = current[index]
            if (target.enabled == enabled) {
                updated = target
                return@edit
            }

            val updatedPlaylist = target.copy(enabled = enabled)
            current[index] = updatedPlaylist
            prefs[STORED_PLAYLISTS] = encodeStoredPlaylists(current)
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
            val current = prefs[STORED_PLAYLISTS]
                ?.let { parseStoredPlaylists(it) }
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
            prefs[STORED_PLAYLISTS] = encodeStoredPlaylists(current)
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
            val current = prefs[STORED_PLAYLISTS]
                ?.let { parseStoredPlaylists(it) }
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
            prefs[STORED_PLAYLISTS] = encodeStoredPlaylists(current)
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
        // Also drops the playlist's category maps, hidden channels, own legacy URL or credentials
        // and the active id when it names this playlist.
        val removed = context.playlistDataStore.deleteStoredPlaylist(playlistId)
        if (removed) {
            RestrictedCategoryStore.clearPlaylist(context, playlistId)
        }
        return removed
    }

    /*
     * Persists playlist settings in a Preferences DataStore reached through context.playlistDataStore:
     * the playlist URL, Xtream server fields, per-playlist content counts and expiration, and lists of
     * live-channel keys. The class keeps no state of its own; the companion's keys name every stored
     * value, and each method receives the Context per call. Reads take one snapshot with data.first(),
     * while list updates read, change and write inside one edit block, so the read and write land in
     * one transaction. Absent values come back as empty strings or lists, not null.
     */
    /**
     * Fixed keys shared across playlists; only the counts and expiration below are keyed per
     * playlist id.
     */

    /**
     * Uri.encode percent-escapes characters in the id, such as spaces or slashes, before it is
     * embedded; e.g. id "my list" gives the key "playlist.my%20list.channel_count".
     */
    private fun playlistChannelCountKey(playlistId: String): Preferences.Key<Int> {
        return intPreferencesKey("playlist.${Uri.encode(playlistId)}.channel_count")
    }

    private fun playlistMovieCountKey(playlistId: String): Preferences.Key<Int> {
        return intPreferencesKey("playlist.${Uri.encode(playlistId)}.movie_count")
    }

    private fun playlistTvShowCountKey(playlistId: String): Preferences.Key<Int> {
        return intPreferencesKey("playlist.${Uri.encode(playlistId)}.tv_show_count")
    }

    private fun playlistExpirationKey(playlistId: String): Preferences.Key<String> {
        return stringPreferencesKey("playlist.${Uri.encode(playlistId)}.expiration")
    }

    /**
     * Updates cached content count and expiration metadata for a playlist.
     */
    suspend fun updatePlaylistContentCounts(
        context: Context,
        playlistId: String,
        channelCount: Int? = null,
        movieCount: Int? = null,
        tvShowCount: Int? = null,
        expirationDate: String? = null
    ) {
        // A blank id returns before any write, so no key is ever built from an empty id.
        if (playlistId.isBlank()) return

        // Each null argument leaves its stored value untouched, so callers can update one field
        // alone.
        context.playlistDataStore.edit { preferences ->
            if (channelCount != null) {
                // Negative counts are stored as zero, e.g. -3 is saved as 0.
                preferences[playlistChannelCountKey(playlistId)] = channelCount.coerceAtLeast(0)
            }
            if (movieCount != null) {
                preferences[playlistMovieCountKey(playlistId)] = movieCount.coerceAtLeast(0)
            }
            if (tvShowCount != null) {
                preferences[playlistTvShowCountKey(playlistId)] = tvShowCount.coerceAtLeast(0)
            }
            if (expirationDate != null) {
                // Surrounding whitespace is trimmed before the expiration is stored.
                preferences[playlistExpirationKey(playlistId)] = expirationDate.trim()
            }
            // The stored playlist entry carries the same counts, which the playlist list shows.
            updatePlaylistContentCounts(preferences, channelCount, movieCount, tvShowCount, expirationDate, playlistId)
        }
    }

    suspend fun savePlaylistUrl(context: Context, url: String) {
        context.playlistDataStore.edit { preferences ->
            preferences[PLAYLIST_URL] = url
        }
    }

    suspend fun getPlaylistUrl(context: Context): String {
        // A missing URL yields "" rather than null.
        return context.playlistDataStore.data.first()[PLAYLIST_URL] ?: ""
    }

    suspend fun clearPlaylistUrl(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(PLAYLIST_URL)
        }
    }

    suspend fun saveXtreamCredentials(
        context: Context,
        serverUrl: String,
        username: String,
        password: String
    ) {
        // All three fields are written in one edit, so a reader never sees new and old credentials
        // mixed.
        context.playlistDataStore.edit { preferences ->
            preferences[XTREAM_SERVER_URL] = serverUrl
            preferences[XTREAM_USERNAME] = username
            preferences[XTREAM_PASSWORD] = password
        }
    }

    suspend fun getXtreamCredentials(context: Context): StoredXtreamCredentials {
        // One snapshot feeds all three fields, and any missing one becomes "".
        val values = context.playlistDataStore.data.first()
        return StoredXtreamCredentials(
            values[XTREAM_SERVER_URL].orEmpty(),
            values[XTREAM_USERNAME].orEmpty(),
            values[XTREAM_PASSWORD].orEmpty()
        )
    }

    suspend fun clearXtreamCredentials(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(XTREAM_SERVER_URL)
            preferences.remove(XTREAM_USERNAME)
            preferences.remove(XTREAM_PASSWORD)
        }
    }

    suspend fun getRecentLiveChannelKeys(context: Context): List<String> {
        // The result is capped at 20 entries (the most the Recent channels choice shows) even if
        // more are stored.
        return parseStringList(context.playlistDataStore.data.first()[RECENT_LIVE_CHANNEL_KEYS].orEmpty())
            .take(20)
    }

    suspend fun recordRecentLiveChannelKey(context: Context, channelKey: String): List<String> {
        // A blank key writes nothing and returns the current list.
        if (channelKey.isBlank()) return getRecentLiveChannelKeys(context)
        val updated = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        // updated is set inside the edit block and returned only after the edit completes.
        context.playlistDataStore.edit { preferences ->
            // The key moves to the front and any earlier copy is dropped. For example, current [B,
            // A, C] with key A gives [A, B, C]; a new key added to 20 entries drops the last one.
            preferences.recordRecentLiveChannelKey(channelKey, updated)
        }
        return updated.element
    }

    suspend fun removeRecentLiveChannelKeys(context: Context, channelKeys: Set<String>): List<String> {
        // An empty set skips the write and returns the current list.
        if (channelKeys.isEmpty()) return getRecentLiveChannelKeys(context)
        val updated = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        context.playlistDataStore.edit { preferences ->
            // Remaining keys keep their order.
            removeRecentLiveChannelKeys(preferences, updated, channelKeys)
        }
        return updated.element
    }

    suspend fun getLastLiveChannelKey(context: Context): String {
        // Returns "" when no last channel key is stored.
        return context.playlistDataStore.data.first()[LAST_LIVE_CHANNEL_KEY].orEmpty()
    }

    suspend fun getFavouriteLiveChannelKeys(context: Context): List<String> {
        // Unlike the recent list, this result is not capped at 20.
        return parseStringList(context.playlistDataStore.data.first()[FAVOURITE_LIVE_CHANNEL_KEYS].orEmpty())
    }

    /*
     * Persists live-channel lists in the app's playlist DataStore: favourite keys, hidden keys, and
     * hidden-channel details. Key lists are stored through encodeStringList and read back
     * through parseStringList. Hidden-channel details use their own key and an encode/parse pair.
     * Every mutator reads, rebuilds and writes inside a single DataStore edit transaction, sets a
     * local variable within the lambda, and returns that list after the edit completes. The hidden-key
     * list and the hidden-detail list are independent, so writing one never changes the other.
     */

    /**
     * Holds full hidden-channel records, separate from the bare keys in HIDDEN_LIVE_CHANNEL_KEYS.
     */

    suspend fun addFavouriteLiveChannelKey(context: Context, channelKey: String): List<String> {
        var updatedKeys = emptyList<String>()

        context.playlistDataStore.edit { preferences ->
            val current = parseStringList(preferences[FAVOURITE_LIVE_CHANNEL_KEYS] ?: "")

            // Appending and then calling distinct keeps each key's first occurrence, so re-adding
            // a key that is already present leaves the order unchanged. Blank entries are dropped.
            val updated = (current + channelKey)
                .filter { it.isNotBlank() }
                .distinct()

            updatedKeys = updated

            preferences[FAVOURITE_LIVE_CHANNEL_KEYS] = encodeStringList(updated)
        }

        return updatedKeys
    }

    suspend fun removeFavouriteLiveChannelKey(context: Context, channelKey: String): List<String> {
        var updatedKeys = emptyList<String>()

        context.playlistDataStore.edit { preferences ->
            val updated = parseStringList(preferences[FAVOURITE_LIVE_CHANNEL_KEYS] ?: "")
                .filterNot { it == channelKey }

            updatedKeys = updated

            preferences[FAVOURITE_LIVE_CHANNEL_KEYS] = encodeStringList(updated)
        }

        return updatedKeys
    }

    suspend fun getHiddenLiveChannelKeys(context: Context): List<String> {
        // Takes a one-time snapshot of the current preferences with first(). A missing preference
        // is parsed as an empty string.
        val preferences = context.playlistDataStore.data.first()
        return parseStringList(preferences[HIDDEN_LIVE_CHANNEL_KEYS] ?: "")
    }

    suspend fun hideLiveChannelKey(context: Context, channelKey: String): List<String> {
        var updatedKeys = emptyList<String>()

        context.playlistDataStore.edit { preferences ->
            // Also drops the key from the recent list and the last-watched key.
            updatedKeys = preferences.hideLiveChannelKey(channelKey)
        }

        return updatedKeys
    }

    suspend fun getHiddenLiveChannels(context: Context): List<StoredHiddenLiveChannel> {
        val preferences = context.playlistDataStore.data.first()
        return parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS] ?: "")
    }

    suspend fun saveHiddenLiveChannelDetails(
        context: Context,
        playlistId: String,
        channelKey: String,
        channelName: String,
        groupName: String?
    ): List<StoredHiddenLiveChannel> {
        // When the playlist, key or name is blank, nothing is written and the currently stored
        // details are returned.
        if (playlistId.isBlank() || channelKey.isBlank() || channelName.isBlank()) {
            return getHiddenLiveChannels(context)
        }

        var updated = emptyList<StoredHiddenLiveChannel>()

        context.playlistDataStore.edit { preferences ->
            val current = parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS] ?: "")

            // An entry is identified by the playlistId and channelKey pair. A matching entry is
            // replaced, so its hiddenAtMs resets to now. The list is then re-sorted by lowercased
            // name, for example "bbc" before "CNN".
            updated = (
                    current.filterNot {
                        it.playlistId == playlistId && it.channelKey == channelKey
                    } + StoredHiddenLiveChannel(
                        playlistId = playlistId,
                        channelKey = channelKey,
                        channelName = channelName,
                        groupName = groupName.orEmpty(),
                        hiddenAtMs = System.currentTimeMillis()
                    )
                    )
                .sortedBy { it.channelName.lowercase() }

            preferences[HIDDEN_LIVE_CHANNEL_DETAILS] =
                encodeHiddenLiveChannelDetails(updated)
        }

        return updated
    }

    suspend fun syncHiddenLiveChannelsForPlaylist(
        context: Context,
        playlistId: String,
        channels: List<StoredHiddenLiveChannel>
    ): List<StoredHiddenLiveChannel> {
        // A blank playlistId skips the write and returns the stored details unchanged.
        if (playlistId.isBlank()) {
            return getHiddenLiveChannels(context)
        }

        var updated = emptyList<StoredHiddenLiveChannel>()

        context.playlistDataStore.edit { preferences ->
            val existing = parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS] ?: "")

            val now = System.currentTimeMillis()

            // Only incoming entries for this playlist that have both a key and a name are kept.
            // Duplicates by channelKey keep the first entry. A hiddenAtMs of zero or less is
            // replaced with the current time.
            val incomingForPlaylist = channels
                .filter { it.playlistId == playlistId && it.channelKey.isNotBlank() && it.channelName.isNotBlank() }
                .distinctBy { it.channelKey }
                .map {
                    StoredHiddenLiveChannel(
                        playlistId = playlistId,
                        channelKey = it.channelKey,
                        channelName = it.channelName,
                        groupName = it.groupName,
                        hiddenAtMs = if (it.hiddenAtMs > 0) it.hiddenAtMs else now
                    )
                }

            // Replaces this playlist's whole set. For example, existing [A in p1, B in p2] synced
            // for p1 with [C in p1, D in p3] yields [B, C]. An empty channels list clears all of
            // p1's entries.
            updated = (
                    existing.filter { it.playlistId != playlistId } + incomingForPlaylist
                    ).sortedBy { it.channelName.lowercase() }

            preferences[HIDDEN_LIVE_CHANNEL_DETAILS] =
                encodeHiddenLiveChannelDetails(updated)
        }

        return updated
    }

    /*
     * Stores viewing state in a Preferences DataStore as delimited strings: hidden live channel keys
     * through encodeStringList, recently watched movie and series ids separated by commas with the newest
     * first, and saved movie playback positions. Each mutating method reads, parses, changes and
     * re-serializes its value inside a single edit transaction, so concurrent writers cannot
     * interleave, and then returns what it wrote. Readers take one snapshot of the data. The top-level
     * helpers do the list and string work without touching storage.
     */

    /**
     * Drops every entry equal to channelKey from the hidden keys and its hidden-channel details.
     */
    suspend fun unhideLiveChannelKey(context: Context, channelKey: String): List<String> {
        // This is assigned inside the edit transform and returned only after edit finishes, so the
        // caller gets the value that was actually committed.
        val hiddenUpdated = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        context.playlistDataStore.edit { prefs ->
            unhideLiveChannelKeyEdit(prefs, hiddenUpdated, channelKey)
        }
        return hiddenUpdated.element
    }

    suspend fun clearLiveTvHistory(context: Context) {
        context.playlistDataStore.edit { it.clearLiveTvHistory() }
    }

    suspend fun getRecentMovieIds(context: Context): List<Int> {
        // first() reads a single snapshot and does not keep observing later changes.
        val raw = context.playlistDataStore.data.first()[RECENT_MOVIE_IDS].orEmpty()
        return parseRecentIds(raw)
    }

    suspend fun recordRecentMovieId(context: Context, movieId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = prependRecentId(parseRecentIds(prefs[RECENT_MOVIE_IDS].orEmpty()), movieId, Constants.RECENTLY_WATCHED_UI_COUNT)
            prefs[RECENT_MOVIE_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun removeRecentMovieId(context: Context, movieId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = removeRecentId(parseRecentIds(prefs[RECENT_MOVIE_IDS].orEmpty()), movieId)
            prefs[RECENT_MOVIE_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun getRecentSeriesIds(context: Context): List<Int> {
        val raw = context.playlistDataStore.data.first()[RECENT_SERIES_IDS].orEmpty()
        return parseRecentIds(raw)
    }

    suspend fun recordRecentSeriesId(context: Context, seriesId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = prependRecentId(parseRecentIds(prefs[RECENT_SERIES_IDS].orEmpty()), seriesId, Constants.RECENTLY_WATCHED_UI_COUNT)
            prefs[RECENT_SERIES_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun removeRecentSeriesId(context: Context, seriesId: Int): List<Int> {
        var updated = emptyList<Int>()
        context.playlistDataStore.edit { prefs ->
            updated = removeRecentId(parseRecentIds(prefs[RECENT_SERIES_IDS].orEmpty()), seriesId)
            prefs[RECENT_SERIES_IDS] = updated.joinToString(separator = ",")
        }
        return updated
    }

    suspend fun getMovieProgress(context: Context, movieId: Int): SavedPlaybackProgress? =
        parseMovieProgress(context.playlistDataStore.data.first()[MOVIE_PROGRESS].orEmpty())[movieId]

    suspend fun getAllMovieProgress(context: Context): Map<Int, SavedPlaybackProgress> =
        parseMovieProgress(context.playlistDataStore.data.first()[MOVIE_PROGRESS].orEmpty())

    /**
     * Saves the current playback position for [movieId].
     * Positions under 30 seconds are not saved.
     */
    suspend fun saveMovieProgress(
        context: Context,
        movieId: Int,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Returns before opening a transaction, so any progress already saved for this movie stays
        // unchanged.
        if (positionMs < 30_000L) return
        context.playlistDataStore.edit { prefs ->
            val current = parseMovieProgress(prefs[MOVIE_PROGRESS].orEmpty()).toMutableMap()
            // Zero or negative durations are stored as 0, so -1 becomes 0.
            val watchDurationMs: Long = durationMs.takeIf { it > 0 } ?: 0L
            current[movieId] = SavedPlaybackProgress(
                positionMs = positionMs,
                durationMs = watchDurationMs,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
            // The whole map is rewritten on every save, not just this movie's entry.
            prefs[MOVIE_PROGRESS] = encodeMovieProgress(current)
        }
    }

    /**
     * These strings are the stored key names. Renaming one leaves existing saved values
     * unread.
     */

    /*
     * Keeps resume positions for movies and TV episodes, plus a recent-movies list, in the playlist
     * preferences DataStore, with each collection stored as one serialized string preference. Every
     * writer runs inside a single edit transaction. It reads the current string, parses it into a map,
     * changes the map and writes it back, so the read and the write happen together. Episode entries
     * are keyed by series, season and episode. A second per-series map remembers the last saved
     * episode, which getSeriesResumeProgress tries first before falling back to the highest saved
     * episode. Readers take one snapshot through data.first().
     */
    /**
     * EPISODE_PROGRESS holds every episode's progress in one string, and SERIES_LAST_EPISODE maps
     * a series id to its last saved season and episode pair.
     */

    /**
     * Removes only this movie's progress entry and leaves the recent-movies list alone; an unknown
     * id still rewrites the unchanged map.
     */
    suspend fun clearMovieProgress(context: Context, movieId: Int) {
        context.playlistDataStore.edit { preferences ->
            preferences.clearMovieProgress(movieId)
        }
    }

    suspend fun markMovieCompleted(context: Context, movieId: Int): List<Int> {
        var updatedRecentIds: List<Int> = emptyList()
        context.playlistDataStore.edit { preferences ->
            val progress = parseMovieProgress(preferences[MOVIE_PROGRESS].orEmpty())
            // With no saved entry the duration falls back to 0, so the movie is stored as position
            // 0 of duration 0.
            val durationMs = progress[movieId]?.durationMs ?: 0L
            progress[movieId] = SavedPlaybackProgress(positionMs = durationMs, durationMs = durationMs)
            preferences[MOVIE_PROGRESS] = encodeMovieProgress(progress)

            val recentInput = preferences[RECENT_MOVIE_IDS].orEmpty()
            // Tokens that are not numbers or are not positive are dropped, so an empty string
            // gives an empty list; for example "5,abc,-2,9" with movieId 9 becomes [5,9], then
            // [5], then "9,5".
            val recentIds = recentInput.split(',').mapNotNull(String::toIntOrNull).filter { it > 0 }.toMutableList()
            recentIds.removeAll { it == movieId }
            recentIds.add(0, movieId)
            val finalRecent = recentIds.toList()
            preferences[RECENT_MOVIE_IDS] = finalRecent.joinToString(",")
            // The list is captured in a variable because the edit lambda cannot return it; edit
            // finishes before the return below reads it.
            updatedRecentIds = finalRecent
        }
        return updatedRecentIds
    }

    suspend fun getEpisodeProgress(context: Context, seriesId: Int, seasonNumber: Int, episodeNumber: Int): SavedPlaybackProgress? {
        val preferences = context.playlistDataStore.data.first()
        val key = episodeKey(seriesId, seasonNumber, episodeNumber)
        // Returns null when no progress was saved for this exact episode.
        return parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty())[key]
    }

    suspend fun saveEpisodeProgress(
        context: Context,
        seriesId: Int,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long
    ) {
        // Positions under 30 seconds are not worth resuming
        if (positionMs < 30_000L) return

        context.playlistDataStore.edit { preferences ->
            val key = episodeKey(seriesId, seasonNumber, episodeNumber)
            val progress = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty()).toMutableMap()
            progress[key] = SavedPlaybackProgress(positionMs, durationMs)
            preferences[EPISODE_PROGRESS] = encodeEpisodeProgress(progress)

            val lastEpisode = parseSeriesLastEpisode(preferences[SERIES_LAST_EPISODE].orEmpty()).toMutableMap()
            // This is updated on every accepted save, so resuming follows the most recently saved
            // episode even if it is earlier in the series.
            lastEpisode[seriesId] = seasonNumber to episodeNumber
            preferences[SERIES_LAST_EPISODE] = encodeSeriesLastEpisode(lastEpisode)
        }
    }

    suspend fun getSeriesResumeProgress(context: Context, seriesId: Int): SavedSeriesResumeProgress? {
        val preferences = context.playlistDataStore.data.first()
        val progressMap = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty())
        val lastEpisodeMap = parseSeriesLastEpisode(preferences[SERIES_LAST_EPISODE].orEmpty())

        val lastEpisode = lastEpisodeMap[seriesId]
        val candidateKeyFromLast = lastEpisode?.let { episodeKey(seriesId, it.first, it.second) }
        var seasonNumber = lastEpisode?.first
        var episodeNumber = lastEpisode?.second
        var positionMs: Long?
        var durationMs: Long?

        positionMs = candidateKeyFromLast?.let { progressMap[it] }?.positionMs
        durationMs = candidateKeyFromLast?.let { progressMap[it] }?.durationMs

        // This also covers a remembered episode whose progress is missing.
        if (positionMs == null || durationMs == null) {
            // No progress for the remembered episode: fall back to the latest saved episode of the series
            val prefix = "$seriesId-"
            val fallbackCandidates = progressMap.mapNotNull { (key, value) ->
                if (!key.startsWith(prefix)) return@mapNotNull null
                val parts = key.split("-")
                // Only keys that split into exactly three parts are used; a key holding a negative
                // number splits into more parts and is skipped.
                if (parts.size != 3) return@mapNotNull null
                val season = parts[1].toIntOrNull() ?: return@mapNotNull null
                val episode = parts[2].toIntOrNull() ?: return@mapNotNull null
                Triple(season, episode, value)
            }

            // Season is compared first and then episode, so (2,1) beats (1,10).
            val best = fallbackCandidates.maxWithOrNull(
                compareBy<Triple<Int, Int, SavedPlaybackProgress>> { it.first }.thenBy { it.second }
            )

            seasonNumber = best?.first
            episodeNumber = best?.second
            positionMs = best?.third?.positionMs
            durationMs = best?.third?.durationMs
        }

        // The result is null when neither the remembered episode nor any fallback entry has
        // progress.
        if (positionMs == null || durationMs == null) return null
        if (seasonNumber == null || episodeNumber == null) return null

        return SavedSeriesResumeProgress(
            seriesId = seriesId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            positionMs = positionMs,
            durationMs = durationMs
        )
    }

    suspend fun clearEpisodeProgress(context: Context, seriesId: Int, seasonNumber: Int, episodeNumber: Int) {
        context.playlistDataStore.edit { preferences ->
            preferences.clearEpisodeProgress(seriesId, seasonNumber, episodeNumber)
        }
    }

    suspend fun clearSeriesProgress(context: Context, seriesId: Int) {
        context.playlistDataStore.edit { preferences ->
            val prefix = "$seriesId-"
            val progress = parseEpisodeProgress(preferences[EPISODE_PROGRESS].orEmpty()).toMutableMap()
            // Clears the series' progress entries; the hyphen prefix keeps other series whose ids
            // share leading digits.
            progress.keys.removeAll { it.startsWith(prefix) }
            preferences[EPISODE_PROGRESS] = encodeEpisodeProgress(progress)

            val lastEpisode = parseSeriesLastEpisode(preferences[SERIES_LAST_EPISODE].orEmpty()).toMutableMap()
            lastEpisode.remove(seriesId)
            preferences[SERIES_LAST_EPISODE] = encodeSeriesLastEpisode(lastEpisode)
        }
    }

    /**
     * Drops the whole recent-movies list and all movie progress, but leaves episode data
     * untouched.
     */
    suspend fun clearMoviesHistory(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.clearMoviesHistory()
        }
    }

    suspend fun clearTvShowsHistory(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.clearTvShowsHistory()
        }
    }

    /**
     * Movie and episode progress are removed, while RECENT_MOVIE_IDS is kept.
     */
    suspend fun clearContinueWatchingHistory(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(MOVIE_PROGRESS)
            preferences.remove(EPISODE_PROGRESS)
            preferences.remove(SERIES_LAST_EPISODE)
        }
    }

    suspend fun exportAllStringPreferences(context: Context): Map<String, String> {
        val preferences = context.playlistDataStore.data.first()
        return preferences.asMap()
            .mapNotNull { (key, value) ->
                val stringValue = value as? String ?: return@mapNotNull null
                key.name to stringValue
            }
            .toMap()
    }

    suspend fun importAllStringPreferences(context: Context, values: Map<String, String>) {
        // All values are written in one transaction, overwriting entries of the same name and
        // leaving keys absent from the map in place.
        context.playlistDataStore.edit { preferences ->
            values.forEach { (name, value) ->
                preferences[stringPreferencesKey(name)] = value
            }
        }
    }

    /*
     * Deletes one movie's progress by decoding the stored map, removing the id and re-encoding it, so
     * an unknown id just re-encodes the same entries.
     */
    private fun MutablePreferences.clearMovieProgress(movieId: Int) {
        val progress = parseMovieProgress(this[MOVIE_PROGRESS].orEmpty())
        progress.remove(movieId)
        this[MOVIE_PROGRESS] = encodeMovieProgress(progress)
    }

    /*
     * Forgets one episode's saved progress and, if the series' last-episode pointer names that
     * episode, drops the pointer too.
     */
    private fun MutablePreferences.clearEpisodeProgress(seriesId: Int, season: Int, episode: Int) {
        val progress = parseEpisodeProgress(this[EPISODE_PROGRESS].orEmpty())
        progress.remove(episodeKey(seriesId, season, episode))
        this[EPISODE_PROGRESS] = encodeEpisodeProgress(progress)

        val lastEpisodes = parseSeriesLastEpisode(
            this[SERIES_LAST_EPISODE].orEmpty(),
        )
        // Pair equality means a pointer at (2, 5) survives clearing (2, 4), and the pointer list is
        // rewritten only when it matches.
        if (lastEpisodes[seriesId] == (season to episode)) {
            lastEpisodes.remove(seriesId)
            this[SERIES_LAST_EPISODE] = encodeSeriesLastEpisode(lastEpisodes)
        }
    }

    /*
     * Removes only the movie keys, and keeps series history and episode progress.
     */
    /** Clears recent movies and movie watch progress. */
    private fun MutablePreferences.clearMoviesHistory() {
        remove(RECENT_MOVIE_IDS)
        remove(MOVIE_PROGRESS)
    }

    /*
     * Removes the series history keys only, and keeps movie progress, recent movies and live TV data.
     */
    /** Clears recent TV shows, episode progress and last-episode pointers. */
    private fun MutablePreferences.clearTvShowsHistory() {
        remove(RECENT_SERIES_IDS)
        remove(EPISODE_PROGRESS)
        remove(SERIES_LAST_EPISODE)
    }

    /*
     * Removes the recent live channels and the last-watched live channel key.
     */
    private fun MutablePreferences.clearLiveTvHistory() {
        remove(RECENT_LIVE_CHANNEL_KEYS)
        remove(LAST_LIVE_CHANNEL_KEY)
    }

    /*
     * Deletes one stored playlist by id in a single DataStore edit and returns whether it existed.
     * When an entry matches, it also clears the preferences tied to that playlist: the legacy M3U URL
     * or Xtream credentials if they belong to it, its category maps, its hidden channel details and
     * keys, and the active playlist id. The private helper at the end removes one playlist from a
     * category map.
     */
    /**
     * The flag is set inside the edit transform and returned after it completes, so it is true only
     * when at least one stored entry had this id.
     */
    private suspend fun DataStore<Preferences>.deleteStoredPlaylist(playlistId: String): Boolean {
        var deleted = false
        edit { preferences ->
            val current = parseStoredPlaylists(preferences[STORED_PLAYLISTS].orEmpty())
            val deletedEntry = current.firstOrNull { it.id == playlistId }
            val updated = current.filterNot { it.id == playlistId }
            // Comparing sizes also handles duplicate ids: with three entries and one match, updated
            // has two and deleted becomes true, and every entry with the id is dropped.
            deleted = updated.size != current.size
            // When nothing matched, the edit returns here and no other preference is changed.
            if (!deleted) return@edit
            preferences[STORED_PLAYLISTS] = encodeStoredPlaylists(updated)
            when (deletedEntry?.type) {
                StoredPlaylistType.M3U ->
                    if (preferences[PLAYLIST_URL].orEmpty().trim() == deletedEntry.m3uUrl.trim()) {
                        preferences.remove(PLAYLIST_URL)
                    }
                StoredPlaylistType.XTREAM -> {
                    // The legacy single-account credentials belong to the deleted playlist only if server and user match
                    val sameLegacyAccount =
                        preferences[XTREAM_SERVER_URL].orEmpty().trim().equals(deletedEntry.serverUrl.trim(), ignoreCase = true) &&
                            preferences[XTREAM_USERNAME].orEmpty().trim() == deletedEntry.username.trim()
                    if (sameLegacyAccount) {
                        preferences.remove(XTREAM_SERVER_URL)
                        preferences.remove(XTREAM_USERNAME)
                        preferences.remove(XTREAM_PASSWORD)
                    }
                }
                null -> Unit
            }

            val storedCategories = parsePlaylistCategoryMap(preferences[STORED_LIVE_CATEGORIES].orEmpty()).toMutableMap()
            storedCategories.remove(playlistId)
            preferences[STORED_LIVE_CATEGORIES] = encodePlaylistCategoryMap(storedCategories)
            val hiddenCategories = parsePlaylistCategoryMap(preferences[HIDDEN_LIVE_CATEGORIES].orEmpty()).toMutableMap()
            hiddenCategories.remove(playlistId)
            preferences[HIDDEN_LIVE_CATEGORIES] = encodePlaylistCategoryMap(hiddenCategories)
            // The helper writes a map back only when the id was in it, so maps without this playlist
            // are not rewritten.
            preferences.removePlaylistFromCategoryMap(playlistId, STORED_LIVE_CATEGORIES)
            preferences.removePlaylistFromCategoryMap(playlistId, HIDDEN_LIVE_CATEGORIES)
            preferences.removePlaylistFromCategoryMap(playlistId, STORED_MOVIE_CATEGORIES)
            preferences.removePlaylistFromCategoryMap(playlistId, HIDDEN_MOVIE_CATEGORIES)
            preferences.removePlaylistFromCategoryMap(playlistId, STORED_TV_SHOW_CATEGORIES)
            preferences.removePlaylistFromCategoryMap(playlistId, HIDDEN_TV_SHOW_CATEGORIES)

            val allHiddenChannelDetails = parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS].orEmpty())
            // The channel keys are collected before the details are filtered, because they are needed
            // afterwards to prune the flat hidden-key list.
            val deletedPlaylistHiddenKeys = allHiddenChannelDetails.filter { it.playlistId == playlistId }.map { it.channelKey }.toSet()
            preferences[HIDDEN_LIVE_CHANNEL_DETAILS] =
                encodeHiddenLiveChannelDetails(allHiddenChannelDetails.filter { it.playlistId != playlistId })
            // The flat key list is rewritten only when the deleted playlist had hidden channels.
            if (deletedPlaylistHiddenKeys.isNotEmpty()) {
                preferences[HIDDEN_LIVE_CHANNEL_KEYS] =
                    encodeStringList(parseStringList(preferences[HIDDEN_LIVE_CHANNEL_KEYS].orEmpty()).filterNot { it in deletedPlaylistHiddenKeys })
            }

            // Clearing the active id stops it from pointing at a playlist that no longer exists.
            if (preferences[ACTIVE_PLAYLIST_ID] == playlistId) {
                preferences.remove(ACTIVE_PLAYLIST_ID)
            }
        }
        return deleted
    }

    private fun MutablePreferences.removePlaylistFromCategoryMap(playlistId: String, key: Preferences.Key<String>) {
        val map = parsePlaylistCategoryMap(this[key].orEmpty()).toMutableMap()
        if (map.remove(playlistId) != null) {
            this[key] = encodePlaylistCategoryMap(map)
        }
    }
}

/**
 * Moves id to the front and removes all of its older copies, then truncates. For example, [3,5,7]
 * with id 5 and maxSize 3 gives [5,3,7], and with id 9 it gives [9,3,5]. A maxSize of 0 gives an
 * empty list.
 */
internal fun prependRecentId(current: List<Int>, id: Int, maxSize: Int): List<Int> {
    val updated = buildList {
        add(id)
        addAll(current.filterNot { it == id })
    }
    return updated.take(maxSize)
}

/**
 * Removes every occurrence of id. If id is absent, the result equals current.
 */
internal fun removeRecentId(current: List<Int>, id: Int): List<Int> = current.filterNot { it == id }

/**
 * Each entry becomes "id:position:duration:updatedAt", joined by commas in the map's iteration
 * order. For example, 12 mapped to (45000, 0, t) becomes "12:45000:0:t".
 */
internal fun buildMovieProgressString(map: Map<Int, SavedPlaybackProgress>): String =
    map.entries.joinToString(",") { (id, progress) ->
        "$id:${progress.positionMs}:${progress.durationMs}:${progress.updatedAtEpochMs}"
    }
