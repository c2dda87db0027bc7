/*
 * Keeps a single boolean in its own private preferences file, and BootLaunchReceiver reads it at
 * boot. It defaults to false, so boot launch stays off until setEnabled(true) is called.
 */
package com.brariren.player

import android.content.Context

object BootStartupSettingsStore {
    private const val PREFS = "brariren_boot_startup"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
