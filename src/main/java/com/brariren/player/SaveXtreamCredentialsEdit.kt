/*
 * Writes the Xtream server address, username and password to preferences in one edit.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private class SaveXtreamCredentialsEdit(
    private val serverUrl: String,
    private val username: String,
    private val password: String,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        preferences[PlaylistSettings.XTREAM_SERVER_URL] = serverUrl.trim()
        preferences[PlaylistSettings.XTREAM_USERNAME] = username.trim()
        // Unlike the two fields above, the password is stored exactly as given, without trimming.
        preferences[PlaylistSettings.XTREAM_PASSWORD] = password
    }
}
