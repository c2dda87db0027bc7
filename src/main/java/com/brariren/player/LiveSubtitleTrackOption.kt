/*
 * Pairs a track group and index with its label and selected state.
 */
package com.brariren.player

import androidx.media3.common.Tracks

internal data class LiveSubtitleTrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean
)
