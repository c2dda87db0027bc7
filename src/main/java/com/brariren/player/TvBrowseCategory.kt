/*
 * One row of the TV-show category panel: a provider series category, or one of the local entries
 * (Continue Watching, My List) that the screen puts in front of them. rawName keeps the provider's
 * own name when the shown name differs; blank means the shown name is the provider's.
 */
package com.brariren.player

data class TvBrowseCategory(
    val id: String,
    val name: String,
    val rawName: String = ""
)
