/*
 * Decides at startup whether the agent may proceed: it checks for installed service credentials,
 * syncs with the server using short timeouts, and maps the outcome to an AgentStartupResult. When
 * the sync fails, it falls back on the last status stored in AgentStateStore and on the offline
 * grace window. When the sync succeeds, it records the status before picking a result.
 */
package com.brariren.player.agent

import android.content.Context

object AgentStartupCoordinator {
    suspend fun synchronize(context: Context, identity: AgentInstallationIdentity): AgentStartupResult {
        val hasConfiguration = AgentConfigurationInstaller.hasInstalledConfiguration(context)
        val hasServiceCredentials = AgentConfigurationInstaller.hasInstalledServiceCredentials(context)
        // Without installed service credentials, no sync is attempted at all.
        if (!hasServiceCredentials) return AgentStartupResult.NeedsActivation
        val result = AgentApi.sync(
            context = context,
            deviceId = identity.deviceId,
            deviceSecret = identity.deviceSecret,
            connectTimeoutMs = 2_000,
            readTimeoutMs = 3_000,
        )
        // The lambda returns from synchronize itself, so every failure ends here and
        // recordSuccessfulSync runs only for a successful response.
        val response = result.getOrElse { error ->
            if (AgentApi.isDeviceIdentityConflict(error)) return AgentStartupResult.IdentityConflict
            val lastKnownStatus = AgentStateStore.getLastKnownStatus(context)
            // A stored DISABLED or SUSPENDED status wins over the grace window, so an inactive
            // device stays blocked even while offline.
            return if (lastKnownStatus == AgentSyncStatus.DISABLED || lastKnownStatus == AgentSyncStatus.SUSPENDED) {
                AgentStartupResult.Inactive(INACTIVE_TITLE, INACTIVE_MESSAGE)
            } else if (AgentApi.isServiceUnavailable(error)) {
                // Service unreachable: keep an installed configuration usable during the offline grace period.
                if (hasConfiguration) {
                    // Grace has to be started before it is checked, so the first unreachable sync
                    // opens the window that canUseOfflineGrace then measures.
                    AgentStateStore.startOfflineGraceIfNeeded(context)
                    if (AgentStateStore.canUseOfflineGrace(context)) AgentStartupResult.Ready else AgentStartupResult.GraceExpired
                } else AgentStartupResult.NeedsActivation
            } else AgentStartupResult.NeedsActivation
        }
        AgentStateStore.recordSuccessfulSync(context, response.status)
        return when (response.status) {
            AgentSyncStatus.ACTIVE -> {
                val configuration = response.configuration
                when {
                    // A complete configuration that still needs installing is handed to the caller
                    // rather than installed here.
                    configuration != null && configuration.isComplete() && AgentConfigurationInstaller.needsInstall(context, configuration) ->
                        AgentStartupResult.ConfigurationUpdate(configuration)
                    configuration != null && configuration.isComplete() -> {
                        AgentConfigurationInstaller.normalizeSinglePlaylistRegistry(context, configuration)
                        AgentStartupResult.Ready
                    }
                    // A missing or incomplete configuration falls back on whatever is already
                    // installed.
                    hasConfiguration -> AgentStartupResult.Ready
                    else -> AgentStartupResult.NeedsActivation
                }
            }
            AgentSyncStatus.DISABLED,
            AgentSyncStatus.SUSPENDED -> {
                val message = response.message.trim()
                // For example, a message of "Activation expired" gives the expired title, and a
                // blank message shows INACTIVE_MESSAGE instead.
                val expired = message.contains("expired", ignoreCase = true)
                AgentStartupResult.Inactive(
                    title = if (expired) "Your activation has expired." else INACTIVE_TITLE,
                    message = message.ifBlank { INACTIVE_MESSAGE },
                )
            }
            AgentSyncStatus.PENDING -> AgentStartupResult.NeedsActivation
        }
    }

    const val INACTIVE_TITLE = "Your service is currently inactive."
    const val INACTIVE_MESSAGE =
        "Access to this device has been paused or disabled by your Agent provider. " +
            "Please contact your provider to restore service."
}
