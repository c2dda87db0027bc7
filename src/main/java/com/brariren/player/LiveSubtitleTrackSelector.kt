/*
 * Click handler bound to one subtitle track: it reports activity first, then passes that track to
 * the selection callback.
 */
package com.brariren.player

internal class LiveSubtitleTrackSelector(
    private val onActivity: () -> Unit,
    private val onTrackSelected: (LiveSubtitleTrackOption) -> Unit,
    private val track: LiveSubtitleTrackOption
) : () -> Unit {
    override fun invoke() {
        onActivity()
        onTrackSelected(track)
    }
}
