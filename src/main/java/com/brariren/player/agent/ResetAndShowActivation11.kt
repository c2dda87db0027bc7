/*
 * Clears the agent back to its activation state, then updates two Compose state holders so the
 * launcher shows a waiting-for-activation screen with retry.
 */
package com.brariren.player.agent

import androidx.compose.runtime.MutableState

suspend fun AgentLauncherActivity.resetAndShowActivation(
    uiState: MutableState<AgentActivationUiState>,
    launcherMode: MutableState<AgentLauncherMode>
) {
    // The reset completes before either state holder is written.
    AgentResetManager.resetToActivationState(this)
    uiState.value = AgentActivationUiState(
        title = "Waiting for activation",
        message = "Sign in at the activation portal and add this Device ID to your account. " +
            "This screen will refresh automatically.",
        showRetry = true
    )
    launcherMode.value = AgentLauncherMode.ACTIVATION
}
