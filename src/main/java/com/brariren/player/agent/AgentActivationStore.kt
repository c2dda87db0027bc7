/*
 * Keeps one boolean activation flag in private shared preferences, and both reads and writes of it
 * take effect only on debuggable builds.
 */
package com.brariren.player.agent

import android.content.Context

object AgentActivationStore {
    private const val PREFS_NAME = "brariren_agent_debug_activation_v2"
    private const val KEY_DEBUG_ACTIVATED = "debug_activated"

    fun isDebugBuild(context: Context): Boolean {
        // Nonzero when the application's FLAG_DEBUGGABLE bit is set.
        return context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun isDebugActivated(context: Context): Boolean {
        // Non-debuggable builds always report false, even if a value was stored.
        if (!isDebugBuild(context)) return false
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DEBUG_ACTIVATED, false)
    }

    fun setDebugActivated(context: Context, activated: Boolean) {
        // Writes are ignored on non-debuggable builds; apply saves asynchronously.
        if (!isDebugBuild(context)) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DEBUG_ACTIVATED, activated)
            .apply()
    }
}
