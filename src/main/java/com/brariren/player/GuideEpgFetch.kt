/*
 * Fetches a stream's EPG from the provider, merges two feeds, persists the result and caches the
 * windowed slice. The full data table is read first; the short EPG is added only when needed. Both
 * feeds are deduplicated, the full merged list is saved to the persistent store, and only programs
 * overlapping the history-to-future window are cached and returned.
 */
package com.brariren.player

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun fetchGuideEpg(
    serverUrl: String,
    username: String,
    password: String,
    streamId: Int,
    cacheKey: String,
    historyStart: Long,
    futureEnd: Long,
    now: Long
): Result<List<LiveGuideProgram>> = withContext(Dispatchers.IO) {
    // Holds a permit from the shared request slots so concurrent guide fetches are bounded.
    XtreamLiveGuideApi.guideRequestSlots.withPermit {
        runCatching {
            // A failed table request becomes an empty list, so the short EPG can still fill the
            // guide.
            val simpleFeed = runCatching {
                XtreamLiveGuideApi.parseEpgPrograms(
                    XtreamLiveGuideApi.requestText(serverUrl, username, password, "get_simple_data_table", mapOf("stream_id" to streamId.toString()))
                )
            }.getOrDefault(emptyList())
            val inRange = simpleFeed
                .filter { it.endMillis > historyStart && it.startMillis < futureEnd }
                .sortedBy { it.startMillis }
            val hasCurrent = inRange.any { it.startMillis <= now && it.endMillis > now }
            // The short EPG is only fetched when the full table has nothing airing right now
            val shortFeed = if (inRange.isNotEmpty() && hasCurrent) emptyList<LiveGuideProgram>() else XtreamLiveGuideApi.getShortEpg(serverUrl, username, password, streamId, 20).getOrDefault(emptyList())
            val merged = (simpleFeed + shortFeed)
                .distinctBy { program -> listOf(program.startMillis, program.endMillis, program.title.trim().lowercase(Locale.ROOT)) }
                .sortedBy { it.startMillis }
            val visible = merged.filter { it.endMillis > historyStart && it.startMillis < futureEnd }.sortedBy { it.startMillis }
            // The whole merged list is saved, not just the window.
            if (merged.isNotEmpty()) EpgPersistentStore.savePrograms(EpgPersistentStore.providerKey(serverUrl, username, streamId), merged, "provider_api")
            XtreamLiveGuideApi.epgCache[cacheKey] = XtreamLiveGuideApi.CacheEntry(System.currentTimeMillis(), visible)
            visible
        }
    }
}
