/*
 * Keeps update preferences and the outcome of the last check in one private SharedPreferences
 * file, which each method opens afresh. saveResult writes every check outcome. lastStatus,
 * lastReleaseVersion, lastReleaseNotes and cachedAvailableUpdate read those entries back.
 * shouldPromptForUpdate, remindLater and clearReminder manage postponing the prompt for one
 * version. A Latest result wipes the cached update and any reminder, so only Available can
 * repopulate them.
 */
package com.brariren.player

import android.content.Context

object AppUpdateSettingsStore {
    private const val PREFS = "brariren_agent_app_updates_v1"
    private const val AUTO_UPDATES = "automatic_updates"
    private const val REMIND_VERSION_CODE = "remind_version_code"
    private const val REMIND_AFTER = "remind_after"
    private const val LAST_CHECKED_AT = "last_checked_at"
    private const val LAST_STATUS = "last_status"
    private const val LAST_RELEASE_NOTES = "last_release_notes"
    private const val LAST_RELEASE_VERSION = "last_release_version"
    private const val AVAILABLE_VERSION_CODE = "available_version_code"
    private const val AVAILABLE_VERSION_NAME = "available_version_name"
    private const val AVAILABLE_DOWNLOAD_URL = "available_download_url"
    private const val AVAILABLE_RELEASE_NOTES = "available_release_notes"
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val REMIND_LATER_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L

    fun automaticUpdates(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Defaults to true, so automatic checks stay on until setAutomaticUpdates(false) is
        // stored.
        return preferences.getBoolean(AUTO_UPDATES, true)
    }

    fun setAutomaticUpdates(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(AUTO_UPDATES, enabled)
            .apply()
    }

    fun shouldRunAutomaticCheck(context: Context): Boolean {
        // Both the user setting and the manager's configuration test must pass; either one being
        // false skips the automatic check.
        return automaticUpdates(context) && AppUpdateManager.isConfigured()
    }

    fun shouldPromptForUpdate(context: Context, update: AppUpdateInfo): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val remindedVersion = preferences.getLong(REMIND_VERSION_CODE, -1L)
        val remindAfter = preferences.getLong(REMIND_AFTER, 0L)
        // Prompts when the stored version differs or the wait has elapsed. Example: remindLater
        // for version 42 at time T stores T + 604,800,000, so version 42 returns false until then,
        // while version 43 returns true at once. With nothing stored, remindAfter is 0, so the
        // time test alone makes this true.
        return remindedVersion != update.versionCode || System.currentTimeMillis() >= remindAfter
    }

    fun remindLater(context: Context, update: AppUpdateInfo) {
        // Both keys are written in one edit so the version and its deadline always change
        // together.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(REMIND_VERSION_CODE, update.versionCode)
            .putLong(REMIND_AFTER, System.currentTimeMillis() + REMIND_LATER_INTERVAL_MS)
            .apply()
    }

    fun clearReminder(context: Context) {
        // Removing both keys restores the defaults of -1 and 0, so shouldPromptForUpdate returns
        // true again for every version.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(REMIND_VERSION_CODE)
            .remove(REMIND_AFTER)
            .apply()
    }

    fun lastStatus(context: Context): String {
        // Returns an empty string until a result has been saved; orEmpty turns a null from
        // getString into that empty string.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LAST_STATUS, "")
            .orEmpty()
    }

    fun lastReleaseNotes(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LAST_RELEASE_NOTES, "")
            .orEmpty()
    }

    fun lastReleaseVersion(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LAST_RELEASE_VERSION, "")
            .orEmpty()
    }

    fun cachedAvailableUpdate(context: Context): AppUpdateInfo? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val versionCode = preferences.getLong(AVAILABLE_VERSION_CODE, 0L)
        val versionName = preferences.getString(AVAILABLE_VERSION_NAME, "").orEmpty()
        val downloadUrl = preferences.getString(AVAILABLE_DOWNLOAD_URL, "").orEmpty()
        // A zero version code or a blank name or URL means nothing usable is cached, so null is
        // returned; release notes may be empty.
        return if (versionCode > 0L && versionName.isNotBlank() && downloadUrl.isNotBlank()) {
            AppUpdateInfo(
                versionCode = versionCode,
                versionName = versionName,
                downloadUrl = downloadUrl,
                releaseNotes = preferences.getString(AVAILABLE_RELEASE_NOTES, "").orEmpty()
            )
        } else {
            null
        }
    }

    internal fun saveResult(context: Context, result: AppUpdateCheckResult) {
        // Every save stamps the check time, including for errors and the not-configured case.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(LAST_CHECKED_AT, System.currentTimeMillis())
        when (result) {
            is AppUpdateCheckResult.Available -> {
                // Writes the status text and also mirrors the release into the AVAILABLE_* keys
                // that cachedAvailableUpdate rebuilds from; the reminder is left alone so a
                // postponement survives repeated checks.
                editor
                    .putString(LAST_STATUS, "Version ${result.update.versionName} is available.")
                    .putString(LAST_RELEASE_VERSION, result.update.versionName)
                    .putString(LAST_RELEASE_NOTES, result.update.releaseNotes)
                    .putLong(AVAILABLE_VERSION_CODE, result.update.versionCode)
                    .putString(AVAILABLE_VERSION_NAME, result.update.versionName)
                    .putString(AVAILABLE_DOWNLOAD_URL, result.update.downloadUrl)
                    .putString(AVAILABLE_RELEASE_NOTES, result.update.releaseNotes)
            }
            is AppUpdateCheckResult.Latest -> {
                // Being current invalidates any cached offer and reminder, so all of those keys
                // are removed in the same edit.
                editor
                    .putString(LAST_STATUS, "You have the latest version.")
                    .putString(LAST_RELEASE_VERSION, result.release.versionName)
                    .putString(LAST_RELEASE_NOTES, result.release.releaseNotes)
                    .remove(AVAILABLE_VERSION_CODE)
                    .remove(AVAILABLE_VERSION_NAME)
                    .remove(AVAILABLE_DOWNLOAD_URL)
                    .remove(AVAILABLE_RELEASE_NOTES)
                    .remove(REMIND_VERSION_CODE)
                    .remove(REMIND_AFTER)
            }
            // NotConfigured and Error only replace the status text, so a previously cached update
            // and the last release details stay readable.
            AppUpdateCheckResult.NotConfigured -> {
                editor.putString(LAST_STATUS, "Update service is not configured.")
            }
            is AppUpdateCheckResult.Error -> {
                editor.putString(LAST_STATUS, result.message)
            }
        }
        // All changes are queued in a single apply, so they are written together without blocking
        // the caller.
        editor.apply()
    }
}
