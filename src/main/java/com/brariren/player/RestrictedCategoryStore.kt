/*
 * Keeps per-playlist lists of restricted category names for live TV, movies and TV shows in
 * private SharedPreferences. Each list is a JSON object that maps a playlist id to category names.
 * Each kind has five maps: a base map, a provider map and a provider-content map filled by
 * syncProviderCategories, and manual-locked and manual-unlocked maps written by setRestricted.
 * readEffectiveMap combines them into the view that the getters and writers return. isRestricted
 * tests a name against that view. Writers are synchronized on the object and save with apply.
 */
package com.brariren.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object RestrictedCategoryStore {
    private const val PREFS_NAME = "brariren_restricted_categories"
    /**
     * Each kind key is also the prefix for its derived storage keys, such as "_provider",
     * "_manual_locked" and "_provider_migrated_v1".
     */
    private const val LIVE_KEY = "restricted_live_categories"
    private const val MOVIE_KEY = "restricted_movie_categories"
    private const val TV_SHOW_KEY = "restricted_tv_show_categories"

    fun getLiveByPlaylist(context: Context): Map<String, List<String>> = readEffectiveMap(context, LIVE_KEY)

    fun getMoviesByPlaylist(context: Context): Map<String, List<String>> = readEffectiveMap(context, MOVIE_KEY)

    fun getTvShowsByPlaylist(context: Context): Map<String, List<String>> = readEffectiveMap(context, TV_SHOW_KEY)

    /**
     * Records the provider's restrictions for one playlist and returns the effective map for the
     * kind.
     */
    @Synchronized
    fun syncProviderCategories(
        context: Context,
        kind: RestrictedCategoryKind,
        playlistId: String,
        categories: List<XtreamCategory>,
        contentAdultCategoryIds: Set<String>? = null
    ): Map<String, List<String>> {
        val key = keyFor(kind)
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedPlaylistId.isBlank()) return readEffectiveMap(context, key)
        // A blank id, or a list with nothing but isAll entries (including an empty list), returns
        // the current view and writes nothing.
        if (categories.none { !it.isAll }) return readEffectiveMap(context, key)

        val prefs = preferences(context)
        val providerMigrationKey = "${key}_provider_migrated_v1"
        // The set is copied because a set returned by getStringSet must not be modified in place.
        val migratedPlaylistIds = prefs
            .getStringSet(providerMigrationKey, emptySet())
            .orEmpty()
            .toMutableSet()
        val manualOverrides = readMap(context, key).toMutableMap()
        // add is true only the first time this playlist is synced, so its base-map entry is
        // dropped once and kept on later syncs.
        if (migratedPlaylistIds.add(normalizedPlaylistId)) {
            // The legacy entries of a playlist are cleared once, the first time it is synced.
            manualOverrides.remove(normalizedPlaylistId)
        }
        val providerMap = readMap(context, "${key}_provider").toMutableMap()
        val restrictedCategoryNames = providerRestrictedCategoryNames(categories)
        // An empty result removes the playlist rather than storing an empty list.
        if (restrictedCategoryNames.isEmpty()) {
            providerMap.remove(normalizedPlaylistId)
        } else {
            providerMap[normalizedPlaylistId] = restrictedCategoryNames
        }
        val encodedManualOverrides = encodeMap(manualOverrides)
        val encodedProviderMap = encodeMap(providerMap)
        // Writes only when an encoded map differs from what is stored. On a first sync the stored
        // default "" differs from an empty map's "{}", so this branch runs.
        if (
            prefs.getString(key, "") != encodedManualOverrides ||
            prefs.getString("${key}_provider", "") != encodedProviderMap
        ) {
            prefs.edit()
                .putString(key, encodedManualOverrides)
                .putString("${key}_provider", encodedProviderMap)
                .putStringSet(providerMigrationKey, migratedPlaylistIds)
                .apply()
        } else if (normalizedPlaylistId !in prefs.getStringSet(providerMigrationKey, emptySet()).orEmpty()) {
            prefs.edit()
                .putString(key, encodedManualOverrides)
                .putString("${key}_provider", encodedProviderMap)
                .putStringSet(providerMigrationKey, migratedPlaylistIds)
                .apply()
        }

        // The content map changes only when a set of adult content category ids is passed. A null
        // argument leaves earlier content restrictions as they are.
        if (contentAdultCategoryIds != null) {
            val contentProviderKey = "${key}_provider_content"
            val contentProviderMap = readMap(context, contentProviderKey).toMutableMap()
            val contentRestrictedCategoryNames = providerContentRestrictedCategoryNames(
                categories,
                contentAdultCategoryIds
            )
            if (contentRestrictedCategoryNames.isEmpty()) {
                contentProviderMap.remove(normalizedPlaylistId)
            } else {
                contentProviderMap[normalizedPlaylistId] = contentRestrictedCategoryNames
            }
            val encodedContentProviderMap = encodeMap(contentProviderMap)
            if (
                prefs.getString(contentProviderKey, "") != encodedContentProviderMap
            ) {
                prefs.edit().putString(contentProviderKey, encodedContentProviderMap).apply()
            }
        }
        // apply updates the in-memory preferences at once, so this read sees the values just
        // written.
        return readEffectiveMap(context, key)
    }

    /**
     * The provider and provider-content maps are combined first, then with the base map. The
     * manual-locked map, the result and the manual-unlocked map are passed in that order.
     */
    private fun readEffectiveMap(context: Context, key: String): Map<String, List<String>> {
        // Manual locks and unlocks are merged over the stored and provider restrictions.
        val inferred = mergedCategoryRestrictions(
            readMap(context, key),
            mergedCategoryRestrictions(
                readMap(context, "${key}_provider"),
                readMap(context, "${key}_provider_content")
            )
        )
        return mergedCategoryRestrictions(
            readMap(context, "${key}_manual_locked"),
            inferred,
            readMap(context, "${key}_manual_unlocked")
        )
    }

    /**
     * Locks or unlocks one category for a playlist by hand. A blank id or name changes nothing.
     */
    @Synchronized
    fun setRestricted(context: Context, kind: RestrictedCategoryKind, playlistKey: String, categoryName: String, restricted: Boolean): Map<String, List<String>> {
        val key = keyFor(kind)
        val normalizedPlaylistId = playlistKey.trim()
        val normalizedCategoryName = categoryName.trim()
        if (normalizedPlaylistId.isBlank() || normalizedCategoryName.isBlank()) return readEffectiveMap(context, key)

        val prefs = preferences(context)
        val editor = prefs.edit()
        // The category is added to the selected mode and removed from the other one.
        listOf("manual_locked" to restricted, "manual_unlocked" to !restricted).forEach { (mode, selected) ->
            val modeKey = "${key}_$mode"
            val map = readMap(context, modeKey).toMutableMap()
            // Any case variant of the name is removed first. Locking "Adult" while the locked list
            // holds "adult" leaves just "Adult", and "adult" leaves the unlocked list.
            val current = map[normalizedPlaylistId].orEmpty().filterNot { it.equals(normalizedCategoryName, ignoreCase = true) }.toMutableList()
            if (selected) current.add(normalizedCategoryName)
            if (current.isEmpty()) map.remove(normalizedPlaylistId) else map[normalizedPlaylistId] = current
            editor.putString(modeKey, encodeMap(map))
        }
        // One editor saves both maps together.
        editor.apply()
        return readEffectiveMap(context, key)
    }

    /**
     * Removes the playlist from all fifteen maps (three kinds, five suffixes) and from each
     * migration set. Only maps that held it are rewritten. A later sync is then treated as the
     * first.
     */
    @Synchronized
    fun clearPlaylist(context: Context, playlistId: String) {
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedPlaylistId.isBlank()) return

        val prefs = preferences(context)
        val editor = prefs.edit()
        listOf(LIVE_KEY, MOVIE_KEY, TV_SHOW_KEY).forEach { key ->
            // Remove the playlist from every stored map of this kind.
            listOf("", "_provider", "_provider_content", "_manual_locked", "_manual_unlocked").forEach { suffix ->
                val storageKey = "$key$suffix"
                val current = readMap(context, storageKey).toMutableMap()
                if (current.remove(normalizedPlaylistId) != null) {
                    editor.putString(storageKey, encodeMap(current))
                }
            }

            val providerMigrationKey = "${key}_provider_migrated_v1"
            val migratedPlaylistIds = prefs
                .getStringSet(providerMigrationKey, emptySet())
                .orEmpty()
                .toMutableSet()
            if (migratedPlaylistIds.remove(normalizedPlaylistId)) {
                editor.putStringSet(providerMigrationKey, migratedPlaylistIds)
            }
        }
        editor.apply()
    }

    /**
     * Looks up the playlist id exactly as given, without trimming, and compares names ignoring
     * case.
     */
    fun isRestricted(values: Map<String, List<String>>, playlistId: String, categoryName: String): Boolean = values[playlistId].orEmpty().any { it.equals(categoryName, ignoreCase = true) }

    private fun keyFor(kind: RestrictedCategoryKind): String = when (kind) {
        RestrictedCategoryKind.LIVE_TV -> LIVE_KEY
        RestrictedCategoryKind.MOVIES -> MOVIE_KEY
        RestrictedCategoryKind.TV_SHOWS -> TV_SHOW_KEY
    }

    private fun preferences(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing or blank value, or JSON that fails to parse, gives an empty map. Names are
     * trimmed, blanks are dropped, and case duplicates keep the first, so ["Kids", " kids ", ""]
     * becomes ["Kids"]. A playlist left with no names is omitted.
     */
    private fun readMap(context: Context, key: String): Map<String, List<String>> {
        val raw = preferences(context).getString(key, "").orEmpty()
        if (raw.isBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            json.keys().asSequence().mapNotNull { playlistId ->
                val array = json.optJSONArray(playlistId) ?: JSONArray()
                val values = (0 until array.length()).mapNotNull { index ->
                    array.optString(index, "").trim().takeIf { it.isNotBlank() }
                }.distinctBy { it.lowercase() }
                if (values.isEmpty()) null else playlistId to values
            }.toMap()
        } catch (_: Throwable) { emptyMap() }
    }

    /**
     * Blank names and case duplicates are dropped, and playlists with no names are omitted, so an
     * empty map encodes as "{}".
     */
    private fun encodeMap(value: Map<String, List<String>>): String {
        val json = JSONObject()
        value.forEach { (playlistId, categories) ->
            val array = JSONArray()
            categories.filter { it.isNotBlank() }.distinctBy { it.lowercase() }.forEach(array::put)
            if (array.length() > 0) json.put(playlistId, array)
        }
        return json.toString()
    }
}
