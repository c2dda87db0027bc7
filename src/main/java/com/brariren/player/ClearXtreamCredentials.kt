/*
 * Removes the stored Xtream server URL, username and password entries from a preferences edit.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearXtreamCredentials() {
    remove(PlaylistSettings.XTREAM_SERVER_URL)
    remove(PlaylistSettings.XTREAM_USERNAME)
    remove(PlaylistSettings.XTREAM_PASSWORD)
}
