/*
 * Activation screen state whose defaults describe a check in progress, with progress shown and no
 * error.
 */
package com.brariren.player.agent

data class AgentActivationUiState(
    val title: String = "Checking device...",
    val message: String = "Connecting to the brariRen Agent activation service.",
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val showIdentity: Boolean = true,
    val showRetry: Boolean = false
)
