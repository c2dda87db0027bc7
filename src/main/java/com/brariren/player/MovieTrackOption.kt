/*
 * One selectable track, located by its Media3 group and its index within that group.
 */
package com.brariren.player

import androidx.media3.common.Tracks

data class MovieTrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val language: String,
    val selected: Boolean
)
