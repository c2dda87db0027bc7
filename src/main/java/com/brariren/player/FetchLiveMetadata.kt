/*
 * Downloads the live channel list through XtreamLiveGuideApi.requestText, maps each entry to
 * LiveChannelMetadata keyed by stream id, and stores the map in XtreamLiveGuideApi.metadataCache
 * under the caller's key. Any request or JSON error becomes a failed Result, and then nothing is
 * cached.
 */
package com.brariren.player

import org.json.JSONArray
import org.json.JSONObject

fun fetchLiveMetadata(
    serverUrl: String,
    username: String,
    password: String,
    cacheKey: String
): Result<Map<Int, LiveChannelMetadata>> = runCatching {
    val payload = XtreamLiveGuideApi.requestText(serverUrl, username, password, "get_live_streams")
    // A top-level array is the list itself; an object must hold it under "channels" or
    // "available_channels", and with neither the result is an empty map that is still cached.
    val channels = when {
        payload.trimStart().startsWith("[") -> JSONArray(payload)
        else -> {
            val root = JSONObject(payload)
            root.optJSONArray("channels")
                ?: root.optJSONArray("available_channels")
                ?: JSONArray()
        }
    }

    val result = buildMap<Int, LiveChannelMetadata> {
        for (index in 0 until channels.length()) {
            val item = channels.optJSONObject(index) ?: continue
            // Entries that are not objects or lack an integer stream_id are skipped; a repeated id
            // keeps the last entry.
            val streamId = XtreamLiveGuideApi.jsonInt(item, "stream_id") ?: continue
            put(
                streamId,
                LiveChannelMetadata(
                    streamId = streamId,
                    number = XtreamLiveGuideApi.jsonInt(item, "num"),
                    logoUrl = XtreamLiveGuideApi.firstNonBlank(
                        item.optString("stream_icon"),
                        item.optString("streamIcon"),
                        item.optString("logo")
                    ),
                    epgChannelId = XtreamLiveGuideApi.firstNonBlank(
                        item.optString("epg_channel_id"),
                        item.optString("epgChannelId")
                    )
                )
            )
        }
    }
    XtreamLiveGuideApi.metadataCache[cacheKey] = XtreamLiveGuideApi.CacheEntry(
        fetchedAt = System.currentTimeMillis(),
        value = result
    )
    result
}
