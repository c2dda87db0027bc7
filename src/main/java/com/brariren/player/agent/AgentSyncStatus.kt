/*
 * Activation states stored by name; renaming one makes saved values unreadable.
 */
package com.brariren.player.agent

enum class AgentSyncStatus {
    PENDING,
    ACTIVE,
    DISABLED,
    SUSPENDED
}
