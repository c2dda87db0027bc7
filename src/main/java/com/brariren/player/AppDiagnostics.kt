/*
 * Records errors the app survives (logged with their label) and the last fatal error, which the
 * crash handler writes synchronously before the process is killed, so it can be read after the
 * relaunch.
 */
package com.brariren.player

import android.content.Context
import android.util.Log

object AppDiagnostics {
    private const val TAG = "BrariRen"
    private const val PREFS = "brariren_diagnostics_v1"
    private const val KEY_LAST_FATAL = "last_fatal"
    private const val KEY_LAST_FATAL_AT = "last_fatal_at"

    fun record(label: String, error: Throwable) {
        Log.w(TAG, label, error)
    }

    fun recordFatal(context: Context, error: Throwable) {
        Log.e(TAG, "Fatal error", error)
        // commit, not apply: the process ends right after this call.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_FATAL, Log.getStackTraceString(error))
            .putLong(KEY_LAST_FATAL_AT, System.currentTimeMillis())
            .commit()
    }
}
