/*
 * Keeps two short most-recent-first lists, one of movies and one of series, as JSON array strings
 * in a private preferences file. Reads parse the stored text back into XtreamMovie or
 * XtreamSeries, drop entries without a non-negative id, and return an empty list on any parse
 * failure. Record and remove calls read the current list, rebuild it and write it back through the
 * private save helpers. Reads and saves both cap a list at five items, and saves also drop
 * repeated ids.
 */
package com.brariren.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ContinueWatchingStore {
    private const val KEY_MOVIES = "movies"
    private const val KEY_SERIES = "series"
    private const val MAX_ITEMS = 5

    /**
     * Resolved on each access, but getSharedPreferences returns the same instance for the same
     * name, so every member works on one shared file.
     */
    private val Context.prefs: SharedPreferences
        get() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getMovies(context: Context): List<XtreamMovie> =
        runCatching {
            // A missing key reads as an empty array. Malformed JSON, or a stored null turned into
            // an empty string, throws inside runCatching, so the whole read returns an empty list.
            val array = JSONArray(context.prefs.getString(KEY_MOVIES, "[]").orEmpty())
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                // optInt yields -1 when streamId is absent or not numeric, and the check below
                // discards such entries; absent text fields become empty strings through
                // optString.
                val streamId = obj.optInt("streamId", -1)
                if (streamId < 0) return@mapNotNull null
                XtreamMovie(
                    streamId = streamId,
                    name = obj.optString("name"),
                    categoryId = obj.optString("categoryId"),
                    posterUrl = obj.optString("posterUrl"),
                    rating = obj.optString("rating"),
                    year = obj.optString("year"),
                    extension = obj.optString("extension"),
                    streamUrl = obj.optString("streamUrl")
                )
            }.take(MAX_ITEMS)
        }.getOrDefault(emptyList())

    fun recordMovie(context: Context, movie: XtreamMovie): List<XtreamMovie> {
        // The new movie goes first and any older copy with the same streamId is removed, so
        // watching it again moves it to the front. For example, stored [A,B,C,D,E] plus F gives
        // [F,A,B,C,D], and the same list plus C gives [C,A,B,D,E].
        val updated = (listOf(movie) + getMovies(context).filterNot { it.streamId == movie.streamId })
            .take(MAX_ITEMS)
        saveMovies(context, updated)
        return updated
    }

    fun removeMovie(context: Context, movieId: Int) {
        saveMovies(context, getMovies(context).filterNot { it.streamId == movieId })
    }

    fun clearMovies(context: Context) {
        // After removal, getMovies sees the "[]" default and returns an empty list.
        context.prefs.edit().remove(KEY_MOVIES).apply()
    }

    fun getSeries(context: Context): List<XtreamSeries> =
        runCatching {
            val array = JSONArray(context.prefs.getString(KEY_SERIES, "[]").orEmpty())
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                // Follows the same parsing rules as getMovies, keyed on seriesId.
                val seriesId = obj.optInt("seriesId", -1)
                if (seriesId < 0) return@mapNotNull null
                XtreamSeries(
                    seriesId = seriesId,
                    name = obj.optString("name"),
                    categoryId = obj.optString("categoryId"),
                    posterUrl = obj.optString("posterUrl"),
                    rating = obj.optString("rating"),
                    year = obj.optString("year")
                )
            }.take(MAX_ITEMS)
        }.getOrDefault(emptyList())

    fun recordSeries(context: Context, series: XtreamSeries): List<XtreamSeries> {
        // Uses the same front-insert and dedupe as recordMovie, keyed on seriesId.
        val updated = (listOf(series) + getSeries(context).filterNot { it.seriesId == series.seriesId })
            .take(MAX_ITEMS)
        saveSeries(context, updated)
        return updated
    }

    fun removeSeries(context: Context, seriesId: Int) {
        saveSeries(context, getSeries(context).filterNot { it.seriesId == seriesId })
    }

    fun clearSeries(context: Context) {
        context.prefs.edit().remove(KEY_SERIES).apply()
    }

    private fun saveMovies(context: Context, movies: List<XtreamMovie>) {
        val array = JSONArray()
        movies
            .distinctBy { it.streamId }
            .take(MAX_ITEMS)
            .forEach { movie ->
                array.put(
                    JSONObject()
                        .put("streamId", movie.streamId)
                        .put("name", movie.name)
                        .put("categoryId", movie.categoryId)
                        .put("posterUrl", movie.posterUrl)
                        .put("rating", movie.rating)
                        .put("year", movie.year)
                        .put("extension", movie.extension)
                        .put("streamUrl", movie.streamUrl)
                )
            }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getMovies already sees the new list.
        context.prefs.edit().putString(KEY_MOVIES, array.toString()).apply()
    }

    private fun saveSeries(context: Context, series: List<XtreamSeries>) {
        val array = JSONArray()
        series
            .distinctBy { it.seriesId }
            .take(MAX_ITEMS)
            .forEach { item ->
                array.put(
                    JSONObject()
                        .put("seriesId", item.seriesId)
                        .put("name", item.name)
                        .put("categoryId", item.categoryId)
                        .put("posterUrl", item.posterUrl)
                        .put("rating", item.rating)
                        .put("year", item.year)
                )
            }
        context.prefs.edit().putString(KEY_SERIES, array.toString()).apply()
    }

    private const val PREFS_NAME = "brariren_continue_watching_snapshots_v1"
}
