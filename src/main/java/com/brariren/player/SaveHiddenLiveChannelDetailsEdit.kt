/*
 * Hides one live channel by adding its details to the stored hidden list within a preferences
 * edit. The resulting list is handed back to the caller through the shared reference.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private class SaveHiddenLiveChannelDetailsEdit(
    private val playlistId: String,
    private val channelKey: String,
    private val channelName: String,
    private val groupName: String,
    private val updated: Ref.ObjectRef<List<StoredHiddenLiveChannel>>,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        // Removing any entry with the same channel key first means that hiding a channel again
        // replaces its details instead of duplicating them.
        val current = PlaylistSettings.parseHiddenLiveChannelDetails(preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS].orEmpty())
            .filterNot { hidden ->
                hidden.channelKey == channelKey
            }
            .toMutableList()
        current += StoredHiddenLiveChannel(
            playlistId = playlistId,
            channelKey = channelKey,
            channelName = channelName.trim(),
            groupName = groupName.trim(),
        )
        // Keeps only the first entry for each channel key.
        updated.element = current
            .distinctBy { hidden -> hidden.channelKey }
        preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS] =
            PlaylistSettings.encodeHiddenLiveChannelDetails(updated.element)
    }
}
