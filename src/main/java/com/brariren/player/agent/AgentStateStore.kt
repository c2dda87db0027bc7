/*
 * Keeps the agent's activation state in one private SharedPreferences file and derives access
 * decisions from it. Successful syncs write the status and timestamps. Readers fall back from the
 * stored status to the stored config version to tell whether the device was ever activated.
 * Offline grace can only start while the last status is ACTIVE, and it runs for 15 days from its
 * first start until a successful sync clears it.
 */
package com.brariren.player.agent

import android.content.Context

object AgentStateStore {
    private const val PREFS_NAME = "brariren_agent_server_state"
    private const val KEY_WAS_EVER_ACTIVE = "was_ever_active"
    private const val KEY_LAST_STATUS = "last_status"
    private const val KEY_LAST_SUCCESS_AT = "last_success_at"
    private const val KEY_LAST_ACTIVE_AT = "last_active_at"
    private const val KEY_OFFLINE_GRACE_STARTED_AT = "offline_grace_started_at"
    private const val KEY_CONFIG_VERSION = "config_version"
    private const val KEY_CONFIG_FINGERPRINT = "config_fingerprint"
    /**
     * 15 days is 1,296,000,000 ms.
     */
    private const val OFFLINE_GRACE_MILLIS = 15L * 24L * 60L * 60L * 1000L

    fun recordSuccessfulSync(context: Context, status: AgentSyncStatus) {
        val now = System.currentTimeMillis()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_STATUS, status.name)
            .putLong(KEY_LAST_SUCCESS_AT, now)
            .apply {
                // Every successful sync clears the grace start, so a later offline period opens a
                // fresh window. Only ACTIVE sets the ever-active flag and the last-active time.
                if (status == AgentSyncStatus.ACTIVE) {
                    putLong(KEY_LAST_ACTIVE_AT, now)
                    putBoolean(KEY_WAS_EVER_ACTIVE, true)
                    remove(KEY_OFFLINE_GRACE_STARTED_AT)
                } else {
                    remove(KEY_OFFLINE_GRACE_STARTED_AT)
                }
            }
            .apply()
    }

    fun recordConfigVersion(context: Context, version: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_CONFIG_VERSION, version)
            .apply()
    }

    /**
     * -1 means no version has been stored; callers treat any value >= 0 as proof of an earlier
     * configuration.
     */
    fun getConfigVersion(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_CONFIG_VERSION, -1L)
    }

    fun recordConfigFingerprint(context: Context, fingerprint: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONFIG_FINGERPRINT, fingerprint)
            .apply()
    }

    fun getConfigFingerprint(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG_FINGERPRINT, "")
            .orEmpty()
    }

    fun getLastKnownStatus(context: Context): AgentSyncStatus? {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val status = preferences.getString(KEY_LAST_STATUS, "").orEmpty()
        // An unrecognized stored name gives null instead of throwing. The config-version fallback
        // below applies only when no status is stored at all.
        if (status.isNotBlank()) {
            return runCatching { AgentSyncStatus.valueOf(status) }.getOrNull()
        }

        // A stored config version implies an earlier activation
        return if (preferences.getLong(KEY_CONFIG_VERSION, -1L) >= 0L) {
            AgentSyncStatus.ACTIVE
        } else {
            null
        }
    }

    /**
     * A PENDING status alone, or an empty store, gives false.
     */
    fun wasPreviouslyActive(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (preferences.getBoolean(KEY_WAS_EVER_ACTIVE, false)) return true
        val lastStatus = getLastKnownStatus(context)
        return lastStatus == AgentSyncStatus.ACTIVE ||
            lastStatus == AgentSyncStatus.DISABLED ||
            lastStatus == AgentSyncStatus.SUSPENDED ||
            getConfigVersion(context) >= 0L
    }

    fun hasActiveAuthorization(context: Context): Boolean {
        return getLastKnownStatus(context) == AgentSyncStatus.ACTIVE
    }

    fun startOfflineGraceIfNeeded(context: Context) {
        if (!hasActiveAuthorization(context)) return

        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The earliest start is kept, so repeated offline calls never extend the window.
        if (preferences.getLong(KEY_OFFLINE_GRACE_STARTED_AT, 0L) > 0L) return

        preferences.edit()
            .putLong(KEY_OFFLINE_GRACE_STARTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun canUseOfflineGrace(context: Context): Boolean {
        if (!hasActiveAuthorization(context)) return false

        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val graceStartedAt = preferences.getLong(KEY_OFFLINE_GRACE_STARTED_AT, 0L)
        if (graceStartedAt <= 0L) return false

        val elapsed = System.currentTimeMillis() - graceStartedAt
        // A negative elapsed time, such as after the clock moves back, is also rejected. A start
        // 16 days ago exceeds the limit and gives false.
        return elapsed in 0..OFFLINE_GRACE_MILLIS
    }

    /**
     * Forgets what shows that the server once activated this device: the status, the active and
     * grace times and the config version. The next start then goes to activation, while the
     * installed configuration and its fingerprint stay.
     */
    fun clearServerActivationEvidence(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_WAS_EVER_ACTIVE)
            .remove(KEY_LAST_STATUS)
            .remove(KEY_LAST_ACTIVE_AT)
            .remove(KEY_OFFLINE_GRACE_STARTED_AT)
            .remove(KEY_CONFIG_VERSION)
            .apply()
    }

    /**
     * Clearing also removes the config version, so getLastKnownStatus returns null until the next
     * sync records a status.
     */
    fun resetForActivation(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
