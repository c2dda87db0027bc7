/*
 * Immutable Xtream login triple; all three fields default to empty strings.
 */
package com.brariren.player

data class StoredXtreamCredentials(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = ""
)
