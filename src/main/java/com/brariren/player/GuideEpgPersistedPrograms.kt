/*
 * Reads a stream's stored programs for a time window on the IO dispatcher, keyed the way the fetch
 * path saves them.
 */
package com.brariren.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readPersistedPrograms(serverUrl: String, username: String, streamId: Int, historyStart: Long, futureEnd: Long): List<LiveGuideProgram> = withContext(Dispatchers.IO) { EpgPersistentStore.readPrograms(EpgPersistentStore.providerKey(serverUrl, username, streamId), historyStart, futureEnd) }
