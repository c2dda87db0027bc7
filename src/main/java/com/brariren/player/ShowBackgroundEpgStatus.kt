/*
 * Posts an XMLTV status message to the EPG status state on the main dispatcher.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showBackgroundEpgStatus(
    message: String,
    epgUpdateStatus: MutableState<String>
) {
    withContext(Dispatchers.Main.immediate) {
        // Every "Updating EPG:" in the message is relabelled "Background XMLTV:"; messages without
        // it pass through unchanged.
        epgUpdateStatus.value = message.replace(
            "Updating EPG:",
            "Background XMLTV:"
        )
    }
}
