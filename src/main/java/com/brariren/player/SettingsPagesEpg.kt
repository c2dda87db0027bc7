/*
 * The EPG pages of the settings and the EPG update they start. EPG lists its rows in EpgFocusItem
 * order: the external XMLTV sources, the time offset, the past days kept, whether descriptions
 * are stored, the two automatic updates, Update EPG now and Clear EPG, with the status line of
 * EpgSettingsStore under them. An update refreshes the provider's XMLTV for the Xtream streams
 * and then the external sources for every channel; the progress goes to the status line
 * (showEpgStatus, and showBackgroundEpgStatus for background updates), the outcome is
 * recorded in EpgSettingsStore, and epgDataRevision moves so the guide reloads its rows.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The name a source goes by in the progress messages: its host, else the URL itself. */
private fun xmlTvSourceName(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url

/**
 * Updates the EPG of channels: the provider's XMLTV (Xtream logins only) and the external XMLTV
 * sources; background marks the automatic updates in the status line.
 */
internal suspend fun updateEpg(
    context: Context,
    channels: List<Channel>,
    server: String,
    username: String,
    password: String,
    epgDataRevision: MutableState<Int>,
    epgUpdateStatus: MutableState<String>,
    background: Boolean = false
) {
    val provider = XtreamProviderXmlTvApi.refresh(
        context, server, username, password,
        channels.mapNotNull { channel -> channel.streamId?.let { ProviderXmlTvTarget(it, channel.epgChannelId) } },
        forceDownload = !background
    ) { showEpgStatus(it, epgUpdateStatus) }
    val external = ExternalXmlTvApi.refresh(
        context,
        EpgSettingsStore.externalXmlTvSources(context).map { XmlTvSource(xmlTvSourceName(it), it) },
        channels.map { XmlTvTarget(it.storageKey(), it.epgChannelId, it.name, it.group) },
        forceDownload = !background
    ) { if (background) showBackgroundEpgStatus(it, epgUpdateStatus) else showEpgStatus(it, epgUpdateStatus) }
    // A part that failed counts only when nothing was saved: the other part's programmes stand.
    val saved = provider.getOrDefault(0) + external.getOrDefault(0)
    val failure = provider.exceptionOrNull() ?: external.exceptionOrNull()
    if (failure == null || saved > 0) {
        EpgSettingsStore.recordSuccessfulUpdate(context, saved)
    } else {
        EpgSettingsStore.setStatus(context, "EPG update failed: ${failure.message}")
    }
    // The provider's programmes were saved to the store: its memory cache must not hide them.
    XtreamLiveGuideApi.clearEpgCache()
    epgDataRevision.value += 1
    epgUpdateStatus.value = EpgSettingsStore.latestStatus(context)
}

/**
 * The automatic updates: once the stored playlists are restored (update on app start) and each
 * time another playlist becomes active (update on playlist change), when its channels are there.
 */
@Composable
internal fun EpgAutomaticUpdates(ready: Boolean, activePlaylistId: String, allChannels: MutableState<List<Channel>>, update: suspend () -> Unit) {
    val context = LocalContext.current
    val lastPlaylistId = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(ready, activePlaylistId) {
        if (!ready || activePlaylistId.isBlank()) return@LaunchedEffect
        val previous = lastPlaylistId.value
        lastPlaylistId.value = activePlaylistId
        val settings = EpgSettingsStore.get(context)
        val wanted = if (previous == null) settings.updateOnAppStart else previous != activePlaylistId && settings.updateOnPlaylistChange
        if (!wanted) return@LaunchedEffect
        snapshotFlow { allChannels.value }.first { it.isNotEmpty() }
        update()
    }
}

private fun offsetLabel(minutes: Int): String = when {
    minutes == 0 -> "None"
    minutes % 60 == 0 -> "%+d h".format(minutes / 60)
    else -> "%+d min".format(minutes)
}

/** EPG: the rows of EpgFocusItem, then the status line. */
@Composable
internal fun SettingsEpgPage(
    frame: SettingsFrameState,
    epgDataRevision: MutableState<Int>,
    epgUpdateStatus: MutableState<String>,
    epgTimeOffsetMinutes: MutableState<Long>,
    update: suspend () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { mutableStateOf(EpgSettingsStore.get(context)) }
    fun reload() { settings.value = EpgSettingsStore.get(context) }
    val value = settings.value
    EpgFocusItem.entries.forEach { item ->
        when (item) {
            EpgFocusItem.SOURCES -> SettingsRow("EPG sources", EpgSettingsStore.externalXmlTvSources(context).size.toString()) { frame.open(SettingsPage.EPG_SOURCES) }
            EpgFocusItem.TIME_OFFSET -> SettingsRow("Time offset", offsetLabel(epgTimeOffsetMinutes.value.toInt())) { frame.open(SettingsPage.EPG_TIME_OFFSET) }
            EpgFocusItem.PAST_DAYS -> SettingsRow("Past days", value.pastDays.toString()) { frame.open(SettingsPage.EPG_PAST_DAYS) }
            EpgFocusItem.STORE_DESCRIPTION -> SettingsSwitchRow("Store descriptions", value.storeProgramDescription) {
                EpgSettingsStore.setStoreProgramDescription(context, it)
                if (!it) scope.launch { EpgPersistentStore.stripDescriptions() }
                reload()
            }
            EpgFocusItem.UPDATE_ON_APP_START -> SettingsSwitchRow("Update on app start", value.updateOnAppStart) {
                EpgSettingsStore.setUpdateOnAppStart(context, it)
                reload()
            }
            EpgFocusItem.UPDATE_ON_PLAYLIST_CHANGE -> SettingsSwitchRow("Update on playlist change", value.updateOnPlaylistChange) {
                EpgSettingsStore.setUpdateOnPlaylistChange(context, it)
                reload()
            }
            EpgFocusItem.UPDATE_EPG -> SettingsRow("Update EPG now") {
                epgUpdateStatus.value = "Updating EPG…"
                scope.launch { update() }
            }
            EpgFocusItem.CLEAR_EPG -> SettingsRow("Clear EPG") { scope.launch { clearEpgCache(context, epgDataRevision, epgUpdateStatus) } }
        }
    }
    SettingsMessage(epgUpdateStatus.value)
}

/** EPG_SOURCES: the external XMLTV URLs (OK removes one) and the row that adds one. */
@Composable
internal fun SettingsEpgSourcesPage(frame: SettingsFrameState) {
    val context = LocalContext.current
    val sources = remember { mutableStateOf(EpgSettingsStore.externalXmlTvSources(context)) }
    SettingsRow("Add source") { frame.open(SettingsPage.EPG_ADD_SOURCE) }
    sources.value.forEach { url -> SettingsRow(url, "Remove") { sources.value = EpgSettingsStore.removeExternalXmlTvSource(context, url) } }
    if (sources.value.isEmpty()) SettingsMessage("No external XMLTV sources.")
}

/** EPG_ADD_SOURCE: the URL of an XMLTV file (plain or .gz). */
@Composable
internal fun SettingsEpgAddSourcePage(frame: SettingsFrameState) {
    val context = LocalContext.current
    val url = remember { mutableStateOf("") }
    SettingsTextField("XMLTV URL", url, uri = true)
    SettingsRow("Save source") {
        if (url.value.isNotBlank()) {
            EpgSettingsStore.addExternalXmlTvSource(context, url.value)
            frame.back()
        }
    }
}

/** EPG_TIME_OFFSET: moves the guide in 30-minute steps, up to 12 hours either way. */
@Composable
internal fun SettingsEpgTimeOffsetPage(epgTimeOffsetMinutes: MutableState<Long>) {
    val context = LocalContext.current
    fun set(minutes: Int) {
        EpgSettingsStore.setTimeOffsetMinutes(context, minutes)
        epgTimeOffsetMinutes.value = EpgSettingsStore.get(context).timeOffsetMinutes.toLong()
    }
    val current = epgTimeOffsetMinutes.value.toInt()
    SettingsRow("Later by 30 minutes", offsetLabel(current)) { set(current + 30) }
    SettingsRow("Earlier by 30 minutes") { set(current - 30) }
    SettingsRow("No offset") { set(0) }
}

/** EPG_PAST_DAYS: how many days of past programmes are kept. */
@Composable
internal fun SettingsEpgPastDaysPage() {
    val context = LocalContext.current
    val days = remember { mutableStateOf(EpgSettingsStore.get(context).pastDays) }
    listOf(0, 1, 2, 3, 7, 14, 30).forEach { choice ->
        SettingsChoiceRow(if (choice == 1) "1 day" else "$choice days", days.value == choice) {
            EpgSettingsStore.setPastDays(context, choice)
            days.value = choice
        }
    }
}
