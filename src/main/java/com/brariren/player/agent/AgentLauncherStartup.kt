/*
 * Decides what the agent launcher does at startup, based on shared Compose state. If debug
 * activation is on, it opens the player at once. Otherwise it branches on launcherMode. STARTUP
 * synchronizes the current installation identity through AgentStartupCoordinator, then hands the
 * result to handleAgentStartupResult. That function either opens the player or writes a new
 * uiState and then switches launcherMode. The other modes pass the same state holders to the
 * activity's long-running activation or inactive loops as getter and setter lambdas.
 */
package com.brariren.player.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The same activity is passed twice. activity is used for navigation and the loops, and context
 * for coordinator, store, installer and reset calls.
 */
internal suspend fun runAgentLauncherStartup(
    debugActivated: Boolean,
    activity: AgentLauncherActivity,
    context: AgentLauncherActivity,
    launcherMode: MutableState<AgentLauncherMode>,
    startupMessage: MutableState<String>,
    identity: MutableState<AgentInstallationIdentity>,
    uiState: MutableState<AgentActivationUiState>,
    identityConflictRotations: MutableIntState,
) {
    // The debug path skips synchronization and all mode handling, and returns before any state
    // holder is read.
    if (debugActivated) {
        activity.openPlayer()
        return
    }
    when (launcherMode.value) {
        AgentLauncherMode.STARTUP -> {
            // The message is set before the suspending synchronize call so it shows for as long as
            // the call runs.
            startupMessage.value = "Authorizing..."
            val result = AgentStartupCoordinator.synchronize(
                context,
                identity.value,
            )
            handleAgentStartupResult(
                activity = activity,
                context = context,
                result = result,
                startupMessage = startupMessage,
                identity = identity,
                uiState = uiState,
                launcherMode = launcherMode,
            )
        }

        AgentLauncherMode.ACTIVATION -> {
            // The loop receives lambdas instead of values, so each read sees the latest identity
            // and conflict-rotation count, and each write goes straight back into the shared
            // state.
            activity.runActivationLoop(
                context = context,
                identityProvider = { identity.value },
                onIdentityChanged = { identity.value = it },
                identityConflictRotationsProvider = { identityConflictRotations.intValue },
                onIdentityConflictRotationsChanged = { identityConflictRotations.intValue = it },
                onUiStateChanged = { nextState ->
                    if (uiState.value != nextState) {
                        // Only a state that differs from the current one is written, so repeating
                        // an identical state leaves uiState untouched.
                        uiState.value = nextState
                    }
                },
            )
        }

        AgentLauncherMode.INACTIVE -> {
            // INACTIVE rechecks through inactiveRetryHandler, which is given uiState and
            // launcherMode so a recheck can move the launcher elsewhere.
            activity.runInactiveLoop(
                context = context,
                identityProvider = { identity.value },
                onUiStateChanged = { nextState ->
                    if (uiState.value != nextState) {
                        uiState.value = nextState
                    }
                },
                onNeedsActivation = inactiveRetryHandler(
                    context = context,
                    uiState = uiState,
                    launcherMode = launcherMode,
                ),
            )
        }

        AgentLauncherMode.VERIFICATION_UNAVAILABLE -> {
            // Uses the same inactive loop with the verification retry handler and a rechecking
            // indicator. When a retry completes, the mode is lowered to INACTIVE rather than
            // returned to STARTUP.
            activity.runInactiveLoop(
                context = context,
                identityProvider = { identity.value },
                onUiStateChanged = { nextState ->
                    if (uiState.value != nextState) {
                        uiState.value = nextState
                    }
                },
                onNeedsActivation = verificationRetryHandler(
                    context = context,
                    uiState = uiState,
                    launcherMode = launcherMode,
                ),
                offlineVerificationExpired = true,
                onServerInactive = {
                    launcherMode.value = AgentLauncherMode.INACTIVE
                },
            )
        }
    }
}

/**
 * The inactive loop's way back to activation: the agent is reset and the activation screen shown.
 */
private fun inactiveRetryHandler(
    context: AgentLauncherActivity,
    uiState: MutableState<AgentActivationUiState>,
    launcherMode: MutableState<AgentLauncherMode>,
): suspend () -> Unit = { context.resetAndShowActivation(uiState, launcherMode) }

/**
 * The verification loop's way back to activation, through the same reset.
 */
private fun verificationRetryHandler(
    context: AgentLauncherActivity,
    uiState: MutableState<AgentActivationUiState>,
    launcherMode: MutableState<AgentLauncherMode>,
): suspend () -> Unit = { context.resetAndReturnToActivation(uiState, launcherMode) }

/**
 * Turns one synchronization outcome into either opening the player, or a uiState followed by a
 * launcherMode change. uiState is always written before launcherMode.
 */
private suspend fun handleAgentStartupResult(
    activity: AgentLauncherActivity,
    context: AgentLauncherActivity,
    result: AgentStartupResult,
    startupMessage: MutableState<String>,
    identity: MutableState<AgentInstallationIdentity>,
    uiState: MutableState<AgentActivationUiState>,
    launcherMode: MutableState<AgentLauncherMode>,
) {
    when (result) {
        // Ready opens the player and changes no state.
        AgentStartupResult.Ready -> activity.openPlayer()

        is AgentStartupResult.ConfigurationUpdate -> {
            startupMessage.value = "Updating your service..."
            // runCatching turns any Throwable from install into the failure branch. Only a
            // completed install opens the player.
            AgentConfigurationInstaller
                .runCatching { install(context, result.configuration) }
                .onSuccess {
                    activity.openPlayer()
                }
                .onFailure {
                    // An authorized device with a previously installed configuration keeps playing.
                    if (AgentStateStore.hasActiveAuthorization(context) &&
                        AgentConfigurationInstaller.hasInstalledConfiguration(context)
                    ) {
                        // Because onFailure is inline, this return leaves handleAgentStartupResult
                        // entirely, which skips the reset below.
                        activity.openPlayer()
                        return
                    }

                    // Without an active authorization and an installed configuration, stored state
                    // is reset and the device is sent back to activation with its ID shown.
                    AgentResetManager.resetToActivationState(context)
                    uiState.value = AgentActivationUiState(
                        title = "Activation required",
                        message = "Your service needs to be activated again. Use this Device ID in the Agent portal.",
                        showIdentity = true,
                    )
                    launcherMode.value = AgentLauncherMode.ACTIVATION
                }
        }

        is AgentStartupResult.Inactive -> {
            // The title and message come from the result itself. The identity is hidden because no
            // activation is asked for.
            uiState.value = AgentActivationUiState(
                title = result.title,
                message = result.message,
                showIdentity = false,
                showRetry = true,
            )
            launcherMode.value = AgentLauncherMode.INACTIVE
        }

        AgentStartupResult.NeedsActivation -> {
            // The reset runs before the activation screen appears, so activation starts from a
            // cleared state.
            AgentResetManager.resetToActivationState(context)
            uiState.value = AgentActivationUiState(
                title = "Waiting for activation",
                message = "Sign in at the activation portal and add this Device ID to your account. This screen will refresh automatically.",
                showIdentity = true,
            )
            launcherMode.value = AgentLauncherMode.ACTIVATION
        }

        AgentStartupResult.GraceExpired -> {
            // Retry is offered, and the VERIFICATION_UNAVAILABLE branch above keeps rechecking.
            uiState.value = AgentActivationUiState(
                title = "Service verification unavailable",
                message = "We haven't been able to verify this device with the activation service for 15 days. Playback is temporarily paused, but your settings and viewing history are safe. We'll keep checking automatically. If this continues, please contact your account owner.",
                showIdentity = false,
                showRetry = true,
            )
            launcherMode.value = AgentLauncherMode.VERIFICATION_UNAVAILABLE
        }

        AgentStartupResult.IdentityConflict -> {
            startupMessage.value = "Creating new Device ID..."
            AgentResetManager.resetToActivationState(context)
            // The reset comes first, then the rotated identity replaces the state value so the
            // activation screen shows the new Device ID.
            identity.value = AgentIdentity.rotate(context)
            uiState.value = AgentActivationUiState(
                title = "Waiting for activation",
                message = "A new Device ID was created for this installation. Add it in the Agent portal to continue.",
                showIdentity = true,
            )
            launcherMode.value = AgentLauncherMode.ACTIVATION
        }
    }
}
