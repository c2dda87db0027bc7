/*
 * Holds the sync endpoint and the timing values around it, all in milliseconds: the default and
 * startup timeouts passed to AgentApi.sync, plus poll, retry and offline grace intervals.
 */
package com.brariren.player.agent

/**
 * Hardcoded configuration for the BrariRen Agent activation service
 * and all related timing values.
 */
object AgentApiConfig {
    const val BASE_URL = "https://agent.player-service.example"
    const val SYNC_URL = "https://agent.player-service.example/api/v1/agents/sync"

    const val CONNECT_TIMEOUT_MS = 8_000
    const val READ_TIMEOUT_MS = 12_000

    /** Shorter timeouts for the startup refresh. */
    const val STARTUP_CONNECT_TIMEOUT_MS = 2_000
    /**
     * The startup values are a quarter of the normal ones: 2,000 of 8,000 to connect and 3,000 of
     * 12,000 to read.
     */
    const val STARTUP_READ_TIMEOUT_MS = 3_000

    /** Poll interval while the device is PENDING. */
    const val PENDING_POLL_INTERVAL_MS = 10_000L

    /** Poll interval while the device is BLOCKED. */
    const val BLOCKED_POLL_INTERVAL_MS = 15_000L

    /** How long a last-known entitlement stays usable offline (15 days). */
    const val OFFLINE_GRACE_PERIOD_MS = 15L * 24L * 60L * 60L * 1_000L

    /** Retry cadence after failures. */
    const val ERROR_RETRY_INTERVAL_MS = 15_000L
}
