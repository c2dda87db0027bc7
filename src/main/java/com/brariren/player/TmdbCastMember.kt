/*
 * One cast entry holding name, character and profileUrl as plain strings.
 */
package com.brariren.player

data class TmdbCastMember(
    val name: String,
    val character: String,
    val profileUrl: String
)
