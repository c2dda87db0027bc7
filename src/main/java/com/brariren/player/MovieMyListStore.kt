/*
 * Keeps the user's saved movies in a private preferences file as two parallel records: a string
 * set of stream IDs and a JSON array of full movie entries. getIds and contains answer membership
 * from the ID set, and getMovies rebuilds XtreamMovie objects from the JSON. The setSaved
 * overloads update both records through a single editor, so one apply writes them together.
 * encodeMovies and getMovies must use the same field names.
 */
package com.brariren.player

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// Local storage for movie My List, kept in its own preferences file.
object MovieMyListStore {
    /**
     * IDs and full items sit under separate keys, so an ID can be saved without a matching JSON
     * entry.
     */
    private const val PREFS_NAME = "brariren_movie_my_list_v1"
    private const val KEY_MOVIE_IDS = "movie_ids"
    private const val KEY_MOVIE_ITEMS = "movie_items_json_v2"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Entries that do not parse as Int are dropped, and a missing set yields an empty set.
     */
    fun getIds(context: Context): Set<Int> =
        prefs(context).getStringSet(KEY_MOVIE_IDS, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            .orEmpty()

    fun getMovies(context: Context): List<XtreamMovie> {
        val raw = prefs(context).getString(KEY_MOVIE_ITEMS, "[]").orEmpty()
        // Any JSON parse failure yields an empty list instead of throwing.
        return runCatching {
            val array = JSONArray(raw.ifBlank { "[]" })
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val streamId = item.optInt("streamId", 0)
                    val name = item.optString("name")
                    // Entries without a positive streamId or a non-blank name are skipped.
                    if (streamId <= 0 || name.isBlank()) continue
                    add(
                        XtreamMovie(
                            streamId = streamId,
                            name = name,
                            categoryId = item.optString("categoryId"),
                            posterUrl = item.optString("posterUrl"),
                            rating = item.optString("rating"),
                            year = item.optString("year"),
                            extension = item.optString("extension"),
                            streamUrl = item.optString("streamUrl")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Checks the stored strings directly, so it compares against the decimal form, for example 42
     * against "42".
     */
    fun contains(context: Context, movieId: Int): Boolean =
        prefs(context).getStringSet(KEY_MOVIE_IDS, emptySet())?.contains(movieId.toString()) == true

    /**
     * Saving by ID only adds to the ID set and writes no JSON item, while removing also drops the
     * matching JSON entry.
     */
    fun setSaved(context: Context, movieId: Int, saved: Boolean) {
        val updated = getIds(context).toMutableSet()
        if (saved) updated.add(movieId) else updated.remove(movieId)
        // A new set is built from the mapped IDs instead of changing the one returned by
        // getStringSet.
        val editor = prefs(context).edit()
            .putStringSet(KEY_MOVIE_IDS, updated.map { it.toString() }.toSet())
        if (!saved) {
            val filtered = getMovies(context).filterNot { it.streamId == movieId }
            editor.putString(KEY_MOVIE_ITEMS, encodeMovies(filtered))
        }
        editor.apply()
    }

    fun setSaved(context: Context, movie: XtreamMovie, saved: Boolean) {
        val updated = getIds(context).toMutableSet()
        val movies = getMovies(context)
        val newMovies = if (saved) {
            updated.add(movie.streamId)
            // The saved movie moves to the front with any older copy removed, so the list stays
            // newest first without duplicates: saving A into [B, A] gives [A, B].
            listOf(movie) + movies.filterNot { it.streamId == movie.streamId }
        } else {
            updated.remove(movie.streamId)
            movies.filterNot { it.streamId == movie.streamId }
        }
        prefs(context).edit()
            .putStringSet(KEY_MOVIE_IDS, updated.map { it.toString() }.toSet())
            .putString(KEY_MOVIE_ITEMS, encodeMovies(newMovies))
            .apply()
    }

    /**
     * The key names here must match the ones getMovies reads back.
     */
    private fun encodeMovies(movies: List<XtreamMovie>): String = JSONArray().apply {
        movies.forEach { movie ->
            put(JSONObject()
                .put("streamId", movie.streamId)
                .put("name", movie.name)
                .put("categoryId", movie.categoryId)
                .put("posterUrl", movie.posterUrl)
                .put("rating", movie.rating)
                .put("year", movie.year)
                .put("extension", movie.extension)
                .put("streamUrl", movie.streamUrl))
        }
    }.toString()
}
