package com.brariren.player.agent

/** Signals a conflict over the agent's device identity. */
class AgentDeviceIdentityConflictException(message: String) : IllegalStateException(message)
