/*
 * Preloads guides for many streams in batches of size parallel, awaiting each batch and pausing
 * 120 ms before the next.
 */
package com.brariren.player

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

suspend fun preloadShortEpg(
    uniqueIds: List<Int>,
    parallel: Int,
    serverUrl: String,
    username: String,
    password: String,
    forceRefresh: Boolean
) {
    coroutineScope {
        // chunked throws unless parallel is at least 1; an empty id list does nothing.
        for (chunk in uniqueIds.chunked(parallel)) {
            chunk
                .map { streamId ->
                    async { preloadEpgWithRetry(serverUrl, username, password, streamId, forceRefresh) }
                }
                .awaitAll()
            delay(120L)
        }
    }
}
