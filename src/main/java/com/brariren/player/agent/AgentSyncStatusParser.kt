/*
 * Maps a server status to AgentSyncStatus, accepting AUTHORIZED and REVOKED as aliases and
 * throwing IOException for anything else.
 */
package com.brariren.player.agent

import java.io.IOException
import java.util.Locale

@Throws(IOException::class)
fun parseAgentSyncStatus(status: String): AgentSyncStatus {
    // Locale.ROOT keeps case mapping independent of the device language; " revoked " becomes
    // DISABLED.
    return when (status.trim().uppercase(Locale.ROOT)) {
        "ACTIVE", "AUTHORIZED" -> AgentSyncStatus.ACTIVE
        "PENDING" -> AgentSyncStatus.PENDING
        "DISABLED", "REVOKED" -> AgentSyncStatus.DISABLED
        "SUSPENDED" -> AgentSyncStatus.SUSPENDED
        else -> throw IOException("Activation service returned an invalid status. Please try again later.")
    }
}
