/*
 * Millisecond waits for the initial load grace, a freeze, each retry attempt and the pause between
 * retry cycles.
 */
package com.brariren.player

internal const val STREAM_INITIAL_LOAD_GRACE_MS = 45_000L
internal const val STREAM_FREEZE_TIMEOUT_MS = 15_000L
internal const val STREAM_RETRY_ATTEMPT_TIMEOUT_MS = 5_000L
internal const val STREAM_RETRY_CYCLE_PAUSE_MS = 15_000L
