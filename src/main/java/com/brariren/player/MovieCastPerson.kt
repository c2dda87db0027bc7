/*
 * Holds a person's name, with role and image URL defaulting to empty.
 */
package com.brariren.player

private data class MovieCastPerson(
    val name: String,
    val role: String = "",
    val imageUrl: String = ""
)
