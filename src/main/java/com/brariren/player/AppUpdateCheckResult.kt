/*
 * Models the outcomes of an update check: a newer release, already current, no configured source,
 * or a failure message.
 */
package com.brariren.player

sealed class AppUpdateCheckResult {
    data class Available(val update: AppUpdateInfo) : AppUpdateCheckResult()
    data class Latest(val release: AppUpdateInfo) : AppUpdateCheckResult()
    data object NotConfigured : AppUpdateCheckResult()
    data class Error(val message: String) : AppUpdateCheckResult()
}
