/*
 * Keeps the user's saved series in a private preferences file, the series twin of
 * MovieMyListStore: a string set of series IDs and a JSON array of full series entries. getIds
 * answers membership from the ID set, and getSeries rebuilds XtreamSeries objects from the JSON.
 * setSaved updates both records through a single editor, so one apply writes them together.
 */
package com.brariren.player

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// Local storage for TV show My List, kept in its own preferences file.
object SeriesMyListStore {
    private const val PREFS_NAME = "brariren_series_my_list_v1"
    private const val KEY_SERIES_IDS = "series_ids"
    private const val KEY_SERIES_ITEMS = "series_items_json_v2"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getIds(context: Context): Set<Int> =
        prefs(context).getStringSet(KEY_SERIES_IDS, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            .orEmpty()

    fun getSeries(context: Context): List<XtreamSeries> {
        val raw = prefs(context).getString(KEY_SERIES_ITEMS, "[]").orEmpty()
        // Any JSON parse failure yields an empty list instead of throwing.
        return runCatching {
            val array = JSONArray(raw.ifBlank { "[]" })
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val seriesId = item.optInt("seriesId", 0)
                    val name = item.optString("name")
                    // Entries without a positive seriesId or a non-blank name are skipped.
                    if (seriesId <= 0 || name.isBlank()) continue
                    add(
                        XtreamSeries(
                            seriesId = seriesId,
                            name = name,
                            categoryId = item.optString("categoryId"),
                            posterUrl = item.optString("posterUrl"),
                            rating = item.optString("rating"),
                            year = item.optString("year"),
                            isAdult = item.optBoolean("isAdult", false)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun setSaved(context: Context, series: XtreamSeries, saved: Boolean) {
        val updated = getIds(context).toMutableSet()
        val items = getSeries(context)
        val newItems = if (saved) {
            updated.add(series.seriesId)
            // The saved series moves to the front with any older copy removed.
            listOf(series) + items.filterNot { it.seriesId == series.seriesId }
        } else {
            updated.remove(series.seriesId)
            items.filterNot { it.seriesId == series.seriesId }
        }
        prefs(context).edit()
            .putStringSet(KEY_SERIES_IDS, updated.map { it.toString() }.toSet())
            .putString(KEY_SERIES_ITEMS, encodeSeries(newItems))
            .apply()
    }

    private fun encodeSeries(series: List<XtreamSeries>): String = JSONArray().apply {
        series.forEach { item ->
            put(JSONObject()
                .put("seriesId", item.seriesId)
                .put("name", item.name)
                .put("categoryId", item.categoryId)
                .put("posterUrl", item.posterUrl)
                .put("rating", item.rating)
                .put("year", item.year)
                .put("isAdult", item.isAdult))
        }
    }.toString()
}
