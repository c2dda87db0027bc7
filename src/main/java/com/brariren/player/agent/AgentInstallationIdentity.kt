/*
 * Pairs a device ID with its secret as one immutable value.
 */
package com.brariren.player.agent

data class AgentInstallationIdentity(
    val deviceId: String,
    val deviceSecret: String,
)
