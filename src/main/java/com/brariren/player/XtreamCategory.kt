/*
 * Immutable category record tagged by content type; both flags default to false.
 */
package com.brariren.player

data class XtreamCategory(
    val id: String,
    val name: String,
    val contentType: XtreamContentType,
    val isAll: Boolean = false,
    val isAdult: Boolean = false
)
