/*
 * Writes a provider EPG message to the status state unchanged, on the main dispatcher, which runs
 * at once when already there.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showEpgStatus(
    message: String,
    epgUpdateStatus: MutableState<String>
) {
    withContext(Dispatchers.Main.immediate) {
        epgUpdateStatus.value = message
    }
}
