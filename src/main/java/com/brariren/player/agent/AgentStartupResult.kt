/*
 * Lists the outcomes of startup synchronization. Only ConfigurationUpdate and Inactive carry data:
 * the configuration to install, or the text to show.
 */
package com.brariren.player.agent

sealed interface AgentStartupResult {
    data object Ready : AgentStartupResult
    data class ConfigurationUpdate(val configuration: AgentXtreamConfiguration) : AgentStartupResult
    data object NeedsActivation : AgentStartupResult
    data class Inactive(val title: String, val message: String) : AgentStartupResult
    data object IdentityConflict : AgentStartupResult
    data object GraceExpired : AgentStartupResult
}
