/*
 * Immutable live channel record whose categoryId links it to a category; number defaults to null.
 */
package com.brariren.player

data class XtreamLiveChannel(
    val streamId: Int,
    val name: String,
    val categoryId: String,
    val logoUrl: String,
    val epgChannelId: String,
    val streamUrl: String,
    val number: Int? = null,
    val isAdult: Boolean = false
)
