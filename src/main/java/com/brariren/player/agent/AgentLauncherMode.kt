/*
 * The four screens the agent launcher can be in. STARTUP is the short authorization check of a
 * device that was active before; the other three share the activation screen.
 */
package com.brariren.player.agent

enum class AgentLauncherMode {
    STARTUP,
    ACTIVATION,
    INACTIVE,
    VERIFICATION_UNAVAILABLE
}
