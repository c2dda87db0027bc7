/*
 * Decides when to restart a stalled stream from periodic sample calls. Each call gives the time,
 * whether retrying applies and whether playback is moving. It returns the attempt number (1 to 3)
 * when a retry should fire, otherwise null, and status holds the message to show. When retrying
 * does not apply, the controller resets and opens a fresh load grace period.
 */
package com.brariren.player

internal class PlaybackRetryController(startedAtMs: Long) {
    private var retryAt = startedAtMs + STREAM_INITIAL_LOAD_GRACE_MS
    private var initialUntil = retryAt
    private var stableSince: Long? = null
    private var attempts = 0
    var status: String? = null
        private set

    fun sample(nowMs: Long, eligible: Boolean, isPlaying: Boolean): Int? {
        if (!eligible) {
            initialUntil = nowMs + STREAM_INITIAL_LOAD_GRACE_MS
            retryAt = initialUntil
            attempts = 0
            stableSince = null
            status = null
            return null
        }
        if (isPlaying) {
            if (stableSince == null) stableSince = nowMs
            retryAt = nowMs + STREAM_FREEZE_TIMEOUT_MS
            status = null
            // Ten seconds of uninterrupted playback clears the attempt counter
            if (nowMs - checkNotNull(stableSince) >= 10_000L) attempts = 0
            return null
        }
        stableSince = null
        if (nowMs < initialUntil || nowMs < retryAt) return null
        // Attempts fire at t, t+5 s and t+10 s. At t+15 s the counter resets, and the next attempt
        // waits until t+30 s.
        if (attempts == 3) {
            attempts = 0
            retryAt = nowMs + STREAM_RETRY_CYCLE_PAUSE_MS
            status = "Waiting to retry…"
            return null
        }
        attempts += 1
        retryAt = nowMs + STREAM_RETRY_ATTEMPT_TIMEOUT_MS
        status = "Retrying stream $attempts/3…"
        return attempts
    }
}
