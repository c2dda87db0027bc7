/*
 * Keeps, for each playlist, the categories it offers and the categories the user has hidden,
 * separately for live, movie and TV show content. Each of these maps lives in one string
 * preference of the playlist DataStore. parsePlaylistCategoryMap turns that string into a
 * playlist-id-to-names map, and formatPlaylistCategoryMap turns it back. Readers take the first
 * DataStore snapshot, while writers read, change and write inside one edit block. Live writes are
 * spelled out here, and movie and TV show writes pass their preference key to shared helpers.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

// Per-playlist stored and hidden categories for live, movie and TV show content, kept in the playlist DataStore.
object PlaylistSettings {
    /**
     * Each key holds one whole formatted map, so any change to a single playlist rewrites that
     * key's entry for every playlist.
     */
    private val STORED_LIVE_CATEGORIES = PreferencesKeys.stringKey("stored_live_categories_v1")
    private val HIDDEN_LIVE_CATEGORIES = PreferencesKeys.stringKey("hidden_live_categories_v1")
    private val STORED_MOVIE_CATEGORIES = PreferencesKeys.stringKey("stored_movie_categories_v1")
    private val HIDDEN_MOVIE_CATEGORIES = PreferencesKeys.stringKey("hidden_movie_categories_v1")
    private val STORED_TV_SHOW_CATEGORIES = PreferencesKeys.stringKey("stored_tv_show_categories_v1")
    private val HIDDEN_TV_SHOW_CATEGORIES = PreferencesKeys.stringKey("hidden_tv_show_categories_v1")
    /**
     * A missing preference is passed to the parser as an empty string, so first use needs no
     * setup.
     */
    suspend fun getStoredLiveCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            getPlaylistDataStore(context).data.first()[STORED_LIVE_CATEGORIES].orEmpty()
        )

    suspend fun getHiddenLiveCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            getPlaylistDataStore(context).data.first()[HIDDEN_LIVE_CATEGORIES].orEmpty()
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
        getPlaylistDataStore(context).edit { prefs ->
            val storedMap = parsePlaylistCategoryMap(prefs[STORED_LIVE_CATEGORIES].orEmpty()).toMutableMap()
            // Replaces this playlist's list instead of merging it, and an empty cleansed list is
            // still kept as an entry.
            storedMap[playlistId] = cleansed
            prefs[STORED_LIVE_CATEGORIES] = formatPlaylistCategoryMap(storedMap)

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
            prefs[HIDDEN_LIVE_CATEGORIES] = formatPlaylistCategoryMap(hiddenMap)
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
        getPlaylistDataStore(context).edit { prefs ->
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
            prefs[HIDDEN_LIVE_CATEGORIES] = formatPlaylistCategoryMap(hiddenMap)
            // The map captured here is the one just written, so the caller gets it without a
            // second read.
            updated = hiddenMap
        }
        return updated
    }

    suspend fun getStoredMovieCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            getPlaylistDataStore(context).data.first()[STORED_MOVIE_CATEGORIES].orEmpty()
        )

    suspend fun getHiddenMovieCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            getPlaylistDataStore(context).data.first()[HIDDEN_MOVIE_CATEGORIES].orEmpty()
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
        playlistId: String,
        categoryName: String,
        enabled: Boolean
    ): Map<String, List<String>> =
        setCategoryEnabled(
            context = context,
            preferenceKey = HIDDEN_MOVIE_CATEGORIES,
            playlistId = playlistId,
            categoryName = categoryName,
            enabled = enabled
        )

    suspend fun getStoredTvShowCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            getPlaylistDataStore(context).data.first()[STORED_TV_SHOW_CATEGORIES].orEmpty()
        )

    suspend fun getHiddenTvShowCategoriesByPlaylist(context: Context): Map<String, List<String>> =
        parsePlaylistCategoryMap(
            getPlaylistDataStore(context).data.first()[HIDDEN_TV_SHOW_CATEGORIES].orEmpty()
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

}
