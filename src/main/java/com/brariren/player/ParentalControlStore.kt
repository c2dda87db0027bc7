/*
 * Persists ParentalControlSettings in a private SharedPreferences file and handles PIN hashing.
 * get rebuilds settings from the stored keys and falls back to the data class defaults when a
 * value is missing or can't be parsed. save writes every field and commits with apply. The PIN
 * itself is never stored: withPin replaces the hash, and verifyPin compares a fresh hash of the
 * entered PIN with it.
 */
package com.brariren.player

import android.content.Context
import java.security.MessageDigest

object ParentalControlStore {
    private const val PREFS = "brariren_parental_control_v1"
    private const val PIN_SALT = "brariren_parental_pin_v1:"

    fun get(context: Context): ParentalControlSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return ParentalControlSettings(
            enabled = prefs.getBoolean("enabled", false),
            pinHash = prefs.getString("pin_hash", "") ?: "",
            pinInputMethod = runCatching {
                // valueOf throws on an unknown name, such as one saved for a constant that no
                // longer exists. runCatching turns that into KEYBOARD instead of a crash.
                ParentalPinInputMethod.valueOf(prefs.getString("pin_input_method", ParentalPinInputMethod.KEYBOARD.name) ?: ParentalPinInputMethod.KEYBOARD.name)
            }.getOrDefault(ParentalPinInputMethod.KEYBOARD),
            unlockPolicy = runCatching {
                ParentalUnlockPolicy.valueOf(prefs.getString("unlock_policy", ParentalUnlockPolicy.FIVE_MINUTES.name) ?: ParentalUnlockPolicy.FIVE_MINUTES.name)
            }.getOrDefault(ParentalUnlockPolicy.FIVE_MINUTES),
            requireSettings = prefs.getBoolean("require_settings", true),
            requirePlaylists = prefs.getBoolean("require_playlists", true),
            requireEpg = prefs.getBoolean("require_epg", true),
            requireChannelOptions = prefs.getBoolean("require_channel_options", true),
            requireManageCategories = prefs.getBoolean("require_manage_categories", true),
        )
    }

    fun save(context: Context, settings: ParentalControlSettings) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", settings.enabled)
            .putString("pin_hash", settings.pinHash)
            .putString("pin_input_method", settings.pinInputMethod.name)
            .putString("unlock_policy", settings.unlockPolicy.name)
            .putBoolean("require_settings", settings.requireSettings)
            .putBoolean("require_playlists", settings.requirePlaylists)
            .putBoolean("require_epg", settings.requireEpg)
            .putBoolean("require_channel_options", settings.requireChannelOptions)
            .putBoolean("require_manage_categories", settings.requireManageCategories)
            .apply()
    }

    /**
     * A blank hash means no PIN has been set.
     */
    fun hasPin(settings: ParentalControlSettings): Boolean = settings.pinHash.isNotBlank()

    fun withPin(settings: ParentalControlSettings, pin: String): ParentalControlSettings =
        settings.copy(pinHash = hashPin(pin))

    /**
     * Returns false whenever no PIN is set, whatever was entered.
     */
    fun verifyPin(settings: ParentalControlSettings, pin: String): Boolean =
        hasPin(settings) && settings.pinHash == hashPin(pin)

    private fun hashPin(pin: String): String {
        // The fixed salt goes in front of the PIN before its UTF-8 bytes are hashed, so the same
        // PIN always yields the same hash.
        val digest = MessageDigest.getInstance("SHA-256").digest((PIN_SALT + pin).toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, for 64 characters in all. %02x keeps leading
        // zeros, so byte 0x0A gives "0a".
        return digest.joinToString("") { "%02x".format(it) }
    }
}
