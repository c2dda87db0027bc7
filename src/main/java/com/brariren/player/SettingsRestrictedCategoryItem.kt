/*
 * Immutable record tying a category name and restriction kind to one playlist.
 */
package com.brariren.player

data class SettingsRestrictedCategoryItem(
    val playlistId: String,
    val playlistName: String,
    val categoryName: String,
    val kind: RestrictedCategoryKind
)
