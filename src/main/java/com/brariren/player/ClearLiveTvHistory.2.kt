/*
 * Removes the recent live channels and the last-watched live channel key.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearLiveTvHistory() {
    remove(PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS)
    remove(PlaylistSettings.LAST_LIVE_CHANNEL_KEY)
}
