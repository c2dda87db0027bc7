/*
 * Checks whether an incoming Xtream configuration differs from what is stored and, if so, writes
 * it into the playlist settings, the restriction PIN store and the agent state store. needsInstall
 * compares the stored config version and a SHA-256 fingerprint of the configuration fields with
 * the incoming values. install writes every piece and then records the version and fingerprint
 * that needsInstall reads later. Existing installs that have no stored fingerprint are compared
 * field by field and, if they match, given a fingerprint.
 */
package com.brariren.player.agent

import android.content.Context
import com.brariren.player.PlaylistSettings
import java.security.MessageDigest

/** Applies the agent's Xtream configuration to the playlist settings and agent stores. */
object AgentConfigurationInstaller {
    suspend fun install(context: Context, configuration: AgentXtreamConfiguration) {
        PlaylistSettings.clearPlaylistUrl(context)
        PlaylistSettings.saveXtreamCredentials(
            context,
            configuration.serverUrl,
            configuration.username,
            configuration.password
        )
        PlaylistSettings.installAgentXtreamPlaylist(
            context = context,
            profileName = configuration.profileName,
            serverUrl = configuration.serverUrl,
            username = configuration.username,
            password = configuration.password
        )
        AgentRestrictionPinStore.save(context, configuration.restrictionCode)
        // Version and fingerprint are written after the credentials, playlist and PIN they
        // describe.
        AgentStateStore.recordConfigVersion(context, configuration.version)
        AgentStateStore.recordConfigFingerprint(context, fingerprint(configuration))
    }

    /**
     * Rewrites only the agent playlist entry and leaves the credentials, PIN, version and
     * fingerprint unchanged.
     */
    suspend fun normalizeSinglePlaylistRegistry(context: Context, configuration: AgentXtreamConfiguration) {
        PlaylistSettings.installAgentXtreamPlaylist(
            context = context,
            profileName = configuration.profileName,
            serverUrl = configuration.serverUrl,
            username = configuration.username,
            password = configuration.password
        )
    }

    /**
     * True only when the server URL, username and password are all non-blank, so a value of only
     * spaces counts as missing.
     */
    suspend fun hasInstalledServiceCredentials(context: Context): Boolean {
        val credentials = PlaylistSettings.getXtreamCredentials(context)
        return credentials.serverUrl.isNotBlank() &&
            credentials.username.isNotBlank() &&
            credentials.password.isNotBlank()
    }

    /**
     * Also needs a stored restriction PIN, so a null PIN makes the install count as incomplete.
     */
    suspend fun hasInstalledConfiguration(context: Context): Boolean =
        hasInstalledServiceCredentials(context) && AgentRestrictionPinStore.get(context) != null

    suspend fun needsInstall(context: Context, configuration: AgentXtreamConfiguration): Boolean {
        if (!hasInstalledConfiguration(context)) return true
        // A different version forces a reinstall even when every field is unchanged.
        if (AgentStateStore.getConfigVersion(context) != configuration.version) return true
        val incomingFingerprint = fingerprint(configuration)
        val storedFingerprint = AgentStateStore.getConfigFingerprint(context)
        // When a fingerprint is stored, it alone decides; a blank one falls through to the
        // field-by-field check.
        if (storedFingerprint.isNotBlank()) return storedFingerprint != incomingFingerprint

        val credentials = PlaylistSettings.getXtreamCredentials(context)
        // The URL and username are trimmed, as in the fingerprint, but the password and PIN must
        // match exactly: stored " user" matches "user", but password "pw " does not match "pw".
        val legacyInstallMatches = credentials.serverUrl.trim() == configuration.serverUrl.trim() &&
            credentials.username.trim() == configuration.username.trim() &&
            credentials.password == configuration.password &&
            AgentRestrictionPinStore.get(context) == configuration.restrictionCode
        if (legacyInstallMatches) {
            // Preserve the existing install and seed the fingerprint so a future server update can be detected.
            AgentStateStore.recordConfigFingerprint(context, incomingFingerprint)
            return false
        }
        return true
    }

    private fun fingerprint(configuration: AgentXtreamConfiguration): String {
        // Joining with a control character keeps field boundaries, so "ab"+"c" and "a"+"bc" give
        // different fingerprints.
        val canonical = listOf(
            configuration.profileName.trim(),
            configuration.serverUrl.trim(),
            configuration.username.trim(),
            configuration.password,
            configuration.restrictionCode
        ).joinToString(separator = "\u001F")
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
