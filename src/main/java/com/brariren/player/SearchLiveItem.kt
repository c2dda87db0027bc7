/*
 * Immutable value pairing a live item's number with its name and group.
 */
package com.brariren.player

data class SearchLiveItem(
    val number: Int,
    val name: String,
    val group: String,
)
