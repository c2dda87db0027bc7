/*
 * Describes a stored playlist for the settings screens; URL, credential, count and expiration
 * fields default to empty or zero, so callers may leave out any that do not apply.
 */
package com.brariren.player

data class SettingsPlaylistItem(
    val id: String,
    val name: String,
    val isActive: Boolean,
    val type: StoredPlaylistType,
    val m3uUrl: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
    val channelCount: Int = 0,
    val movieCount: Int = 0,
    val tvShowCount: Int = 0,
    val expirationDate: String = ""
)
