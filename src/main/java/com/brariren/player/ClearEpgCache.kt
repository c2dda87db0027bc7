/*
 * Wipes every EPG cache layer, both in memory and persisted, then increments epgDataRevision so
 * readers keyed on it see a change. Finally it publishes the "EPG cleared" status as read back
 * from EpgSettingsStore.
 */
package com.brariren.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun clearEpgCache(
    context: Context,
    epgDataRevision: MutableState<Int>,
    epgUpdateStatus: MutableState<String>
) {
    XtreamLiveGuideApi.clearEpgCache()
    ExternalXmlTvApi.clearExternalXmlTvCache(context)
    XtreamProviderXmlTvApi.clearDownloadedCache(context)
    EpgPersistentStore.clearAll()
    LiveGuideRowMemoryCache.clear()
    epgDataRevision.value = epgDataRevision.value + 1
    EpgSettingsStore.setStatus(context, "EPG cleared")
    epgUpdateStatus.value = EpgSettingsStore.latestStatus(context)
}
