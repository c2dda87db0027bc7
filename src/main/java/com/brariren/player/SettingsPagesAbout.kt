/*
 * The About page and the update prompt at start. About shows the installed version, the
 * automatic-updates switch, a check against the update manifest (AppUpdateManager) with the last
 * outcome that AppUpdateSettingsStore keeps, and Update Now while a newer release is known. At
 * start, with automatic updates on, the manifest is checked once; a newer release that is not
 * postponed offers Update Now (installStartupUpdate) or Later (postponed for that version).
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** ABOUT: version, automatic updates, the update check and the install of a newer release. */
@Composable
internal fun SettingsAboutPage() {
    // The version string is read once per entry into composition; runCatching turns a failed
    // package lookup into null, and orEmpty turns that or a null versionName into "", so the row
    // still shows the code, e.g. " (21)".
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }
    // These three holders are seeded once from AppUpdateSettingsStore and afterwards change only
    // through the rows below, so the page does not see store writes made elsewhere until it is
    // composed again.
    val automatic = remember { mutableStateOf(AppUpdateSettingsStore.automaticUpdates(context)) }
    val status = remember { mutableStateOf(AppUpdateSettingsStore.lastStatus(context)) }
    val available = remember { mutableStateOf(AppUpdateSettingsStore.cachedAvailableUpdate(context)) }
    // The row shows the version name followed by the installed code in brackets, e.g. "2.1 (21)",
    // and its click does nothing.
    SettingsRow("Version", "$version (${AppUpdateManager.installedVersionCode(context)})") {}
    // The preference is written first and the holder second, so the switch only flips after the
    // value has been handed to the store.
    SettingsSwitchRow("Automatic updates", automatic.value) {
        AppUpdateSettingsStore.setAutomaticUpdates(context, it)
        automatic.value = it
    }
    SettingsRow("Check for updates") {
        // The status is set before the coroutine starts, so the message appears at once while the
        // check runs.
        status.value = "Checking for updates…"
        scope.launch {
            AppUpdateManager.check(context)
            // Both values are read back from the store, not taken from check's return value, so
            // the page shows whatever the check recorded, including a cleared update.
            status.value = AppUpdateSettingsStore.lastStatus(context)
            available.value = AppUpdateSettingsStore.cachedAvailableUpdate(context)
        }
    }
    // The Update now row exists only while a newer release is held; a later check that records
    // none removes it.
    available.value?.let { update ->
        SettingsRow("Update now", update.versionName) {
            scope.launch {
                // Each install outcome becomes the status text: opening the installer clears it, a
                // missing install permission asks the user to allow it and retry, and an error
                // adds its message.
                status.value = when (val result = AppUpdateManager.downloadAndInstall(context, update)) {
                    AppUpdateInstallResult.InstallerOpened -> ""
                    AppUpdateInstallResult.PermissionRequired -> "Allow brariRen to install unknown apps, then choose Update now again."
                    is AppUpdateInstallResult.Error -> "Unable to install update. ${result.message}"
                }
            }
        }
    }
    SettingsMessage(status.value)
    // The release notes are read from the store on every recomposition rather than kept in a
    // holder.
    SettingsMessage(AppUpdateSettingsStore.lastReleaseNotes(context))
}

/** The check at start and, for a newer release, the prompt offering it. */
@Composable
internal fun StartupUpdatePrompt() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This state is local to the prompt, so each entry into composition starts with no update, no
    // status and no install running.
    val startupUpdateStatus = remember { mutableStateOf("") }
    val startupAvailableUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val startupUpdateInstalling = remember { mutableStateOf(false) }
    // With key Unit this effect runs once per entry into composition; when the store says no
    // automatic check is due, nothing is checked and the prompt stays hidden.
    LaunchedEffect(Unit) {
        if (!AppUpdateSettingsStore.shouldRunAutomaticCheck(context)) return@LaunchedEffect
        val result = AppUpdateManager.check(context)
        // The prompt is offered only when the check finds a release and the store does not hold it
        // back, for example because Later was chosen for that version.
        if (result is AppUpdateCheckResult.Available && AppUpdateSettingsStore.shouldPromptForUpdate(context, result.update)) {
            startupAvailableUpdate.value = result.update
        }
    }
    // The early return means nothing below is composed until an update is set, so the focus
    // requester and the second effect start only once the prompt appears.
    val update = startupAvailableUpdate.value ?: return
    val palette = BrarirenThemeState.palette
    val updateFocus = remember { FocusRequester() }
    // Moving focus to Update Now can fail if the button is not attached yet; runCatching drops
    // that failure and leaves focus where it was.
    LaunchedEffect(Unit) { runCatching { updateFocus.requestFocus() } }
    Box(Modifier.fillMaxSize().background(palette.background.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        Column(Modifier.background(palette.panel).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Version ${update.versionName} is available.", color = palette.primaryText, fontSize = 24.sp)
            if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes, color = palette.secondaryText)
            if (startupUpdateStatus.value.isNotBlank()) Text(startupUpdateStatus.value, color = palette.secondaryText)
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(
                    onClick = {
                        if (!startupUpdateInstalling.value) {
                            // The flag is set before launching, so a second press while the
                            // install is running starts nothing; installStartupUpdate gets the
                            // holders and can update the status, the update and the flag.
                            startupUpdateInstalling.value = true
                            scope.launch { installStartupUpdate(context, update, startupUpdateStatus, startupAvailableUpdate, startupUpdateInstalling) }
                        }
                    },
                    modifier = Modifier.focusRequester(updateFocus)
                ) { Text("Update Now") }
                // Later records the postponement for this version in the store, then clears the
                // update so the early return hides the prompt.
                Button(onClick = {
                    AppUpdateSettingsStore.remindLater(context, update)
                    startupAvailableUpdate.value = null
                }) { Text("Later") }
            }
        }
    }
}
