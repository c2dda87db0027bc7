/*
 * Models the outcomes of an install attempt: the installer opened, an install permission is
 * required, or a failure with a message.
 */
package com.brariren.player

sealed class AppUpdateInstallResult {
    data object InstallerOpened : AppUpdateInstallResult()
    data object PermissionRequired : AppUpdateInstallResult()
    data class Error(val message: String) : AppUpdateInstallResult()
}
