/*
 * Runs the app update through AppUpdateManager and maps the outcome onto the startup UI state: a
 * status message, the offered update and the installing flag. Only an opened installer clears the
 * offered update, so the user can choose Update Now again after the other outcomes. The installing
 * flag is reset once any outcome has been handled.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun installStartupUpdate(
    context: Context,
    update: AppUpdateInfo,
    startupUpdateStatus: MutableState<String>,
    startupAvailableUpdate: MutableState<AppUpdateInfo?>,
    startupUpdateInstalling: MutableState<Boolean>
) {
    when (val result = AppUpdateManager.downloadAndInstall(context, update)) {
        AppUpdateInstallResult.InstallerOpened -> {
            startupUpdateStatus.value = ""
            startupAvailableUpdate.value = null
        }
        AppUpdateInstallResult.PermissionRequired -> {
            startupUpdateStatus.value = "Allow brariRen to install unknown apps, then choose Update Now again."
        }
        is AppUpdateInstallResult.Error -> {
            startupUpdateStatus.value = "Unable to install update. ${result.message}"
        }
    }
    startupUpdateInstalling.value = false
}
