/*
 * Returns the agent to its activation state and points the launcher back at the activation screen.
 */
package com.brariren.player.agent

import androidx.compose.runtime.MutableState

suspend fun AgentLauncherActivity.resetAndReturnToActivation(
    uiState: MutableState<AgentActivationUiState>,
    launcherMode: MutableState<AgentLauncherMode>
) {
    AgentResetManager.resetToActivationState(this)
    uiState.value = AgentActivationUiState(
        title = "Waiting for activation",
        message = "Sign in at the activation portal and add this Device ID to your account. " +
            "This screen will refresh automatically.",
        showRetry = true
    )
    // Set last, so the activation screen appears with its title and message already in place.
    launcherMode.value = AgentLauncherMode.ACTIVATION
}
