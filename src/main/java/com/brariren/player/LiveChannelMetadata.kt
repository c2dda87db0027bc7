/*
 * Per-stream live channel details. Only streamId is required, and the other fields default to null
 * or empty.
 */
package com.brariren.player

data class LiveChannelMetadata(
    val streamId: Int,
    val number: Int? = null,
    val logoUrl: String = "",
    val epgChannelId: String = ""
)
