/*
 * Immutable record of a hidden live channel in one playlist; groupName defaults to empty.
 */
package com.brariren.player

data class StoredHiddenLiveChannel(
    val playlistId: String,
    val channelKey: String,
    val channelName: String,
    val groupName: String = "",
    val hiddenAtMs: Long = 0L
)
