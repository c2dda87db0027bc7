/*
 * Fetches a short programme guide for one stream, keeps only entries with a usable time span, and
 * caches the list sorted by start time in XtreamLiveGuideApi.epgCache under the caller's key.
 * Request or JSON errors come back as a failed Result and leave the cache untouched.
 */
package com.brariren.player

import org.json.JSONArray
import org.json.JSONObject

fun fetchShortEpg(
    serverUrl: String,
    username: String,
    password: String,
    streamId: Int,
    limit: Int,
    cacheKey: String
): Result<List<LiveGuideProgram>> = runCatching {
    // A limit of zero or below is sent as 1, so a limit of -3 asks for one entry.
    val payload = XtreamLiveGuideApi.requestText(
        serverUrl = serverUrl,
        username = username,
        password = password,
        action = "get_short_epg",
        extraQueryParams = mapOf(
            "stream_id" to streamId.toString(),
            "limit" to limit.coerceAtLeast(1).toString()
        )
    )
    // Same shape handling as the channel list: a bare array, or an object holding "epg_listings"
    // or "listings", else no programmes.
    val listings = when {
        payload.trimStart().startsWith("[") -> JSONArray(payload)
        else -> {
            val root = JSONObject(payload)
            root.optJSONArray("epg_listings") ?: root.optJSONArray("listings") ?: JSONArray()
        }
    }

    val programs = buildList<LiveGuideProgram> {
        for (index in 0 until listings.length()) {
            val item = listings.optJSONObject(index) ?: continue
            val startMillis = XtreamLiveGuideApi.readEpgTimeMillis(
                item,
                listOf("start_timestamp", "startTimestamp"),
                listOf("start")
            )
            val endMillis = XtreamLiveGuideApi.readEpgTimeMillis(
                item,
                listOf("stop_timestamp", "end_timestamp", "stopTimestamp"),
                listOf("end", "stop")
            )
            // Drops entries with no start time or a span that is empty or reversed, e.g. start
            // 5000 with end 5000.
            if (startMillis <= 0L || endMillis <= startMillis) continue

            // A missing title becomes "No information" before decoding; the ifBlank below also
            // covers a title that decodes to blank.
            val title = XtreamLiveGuideApi.decodeMaybeBase64(
                XtreamLiveGuideApi.firstNonBlank(item.optString("title"), "No information")
            )
            val description = XtreamLiveGuideApi.decodeMaybeBase64(
                XtreamLiveGuideApi.firstNonBlank(
                    item.optString("description"),
                    item.optString("desc")
                )
            )
            add(
                LiveGuideProgram(
                    title = title.ifBlank { "No information" },
                    description = description,
                    startMillis = startMillis,
                    endMillis = endMillis
                )
            )
        }
    }.sortedBy { it.startMillis }

    XtreamLiveGuideApi.epgCache[cacheKey] = XtreamLiveGuideApi.CacheEntry(
        fetchedAt = System.currentTimeMillis(),
        value = programs
    )
    programs
}
