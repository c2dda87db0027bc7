/*
 * Converts the app's stored preference strings into typed values and back. Each parse function has
 * an encode function that writes the same text format. A caller reads a value under one of the
 * keys, parses it, changes it, then encodes it and writes it back under the same key. The formats
 * differ by key: comma-separated Base64 items, comma-separated ints, records split by "|" and ":",
 * and JSON arrays or objects. The parsers drop bad entries or return an empty result on blank or
 * malformed input, so damaged stored text yields missing data rather than an exception.
 */
package com.brariren.player

import android.util.Base64
import androidx.datastore.preferences.core.stringPreferencesKey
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
            .take(10)
    }

    /**
     * Uses the same dedupe and 10-item cap as the parser, so only the first ten distinct ids in
     * the given order are stored.
     */
    internal fun encodeRecentIds(ids: List<Int>): String {
        return ids.distinct().take(10).joinToString(",")
    }

    /**
     * Records look like "id:positionMs:durationMs" and are joined by "|". For example,
     * "12:60000:5400000|7:oops:1" gives {12 to (60000, 5400000)}, and the second record is dropped
     * because its position is not a number. A record whose movie id appears again replaces the
     * earlier one through toMap.
     */
    internal fun parseMovieProgress(value: String): Map<Int, SavedPlaybackProgress> {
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
            .toMap()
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
    internal fun parseEpisodeProgress(value: String): Map<String, SavedPlaybackProgress> {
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
            .toMap()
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
    internal fun parseSeriesLastEpisode(value: String): Map<Int, Pair<Int, Int>> {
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
            .toMap()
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
                    val values = buildList {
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

}
