/*
 * Loads the guide for one stream through XtreamLiveGuideApi.getGuideEpg, with one retry whose
 * result is ignored, so the caller gets no signal of success.
 */
package com.brariren.player

import kotlinx.coroutines.delay

// Retries the guide request once after a short pause if the first attempt fails.
internal suspend fun preloadEpgWithRetry(
    serverUrl: String,
    username: String,
    password: String,
    streamId: Int,
    forceRefresh: Boolean
) {
    val firstTry = XtreamLiveGuideApi.getGuideEpg(
        serverUrl,
        username,
        password,
        streamId,
        2,
        12,
        forceRefresh,
    )
    if (firstTry.isSuccess) return

    delay(250L)
    XtreamLiveGuideApi.getGuideEpg(
        serverUrl,
        username,
        password,
        streamId,
        2,
        12,
        forceRefresh,
    )
}
