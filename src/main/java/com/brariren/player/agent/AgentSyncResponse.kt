/*
 * Holds one sync reply: status, message text and optional configuration.
 */
package com.brariren.player.agent

data class AgentSyncResponse(
    val status: AgentSyncStatus,
    val message: String,
    val configuration: AgentXtreamConfiguration?
)
