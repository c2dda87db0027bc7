/*
 * Publishes the wall-clock time into nowMillis every 30 seconds until the calling coroutine is
 * cancelled.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun tickNowMillis(nowMillis: MutableState<Long>) {
    while (true) {
        nowMillis.value = System.currentTimeMillis()
        delay(30_000)
    }
}
