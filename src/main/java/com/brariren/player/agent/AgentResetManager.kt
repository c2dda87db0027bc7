/*
 * Wipes local player data in a fixed order: it deletes every stored playlist, then clears the
 * active playlist id, playlist URL, Xtream credentials and both histories. It then empties the
 * cache directory, and only after that drops the restriction PIN and resets the Agent state.
 */
package com.brariren.player.agent

import android.content.Context
import com.brariren.player.ContinueWatchingStore
import com.brariren.player.PlaylistSettings

/**
 * Removes the locally stored playlists, credentials, history, cache and Agent state so the device
 * returns to its activation state.
 */
object AgentResetManager {
    suspend fun resetToActivationState(context: Context) {
        // Remove every locally saved playlist entry.
        PlaylistSettings.getStoredPlaylists(context).forEach { playlist ->
            PlaylistSettings.deleteStoredPlaylist(context, playlist.id)
        }

        PlaylistSettings.setActivePlaylistId(context, "")
        PlaylistSettings.clearPlaylistUrl(context)
        PlaylistSettings.clearXtreamCredentials(context)
        PlaylistSettings.clearLiveTvHistory(context)
        PlaylistSettings.clearContinueWatchingHistory(context)
        ContinueWatchingStore.clearMovies(context)
        ContinueWatchingStore.clearSeries(context)

        // A failure while deleting the cache is swallowed by runCatching, so the PIN and the Agent
        // state are still cleared afterwards.
        runCatching { context.cacheDir?.deleteRecursively() }

        AgentRestrictionPinStore.clear(context)
        AgentStateStore.resetForActivation(context)
    }
}
