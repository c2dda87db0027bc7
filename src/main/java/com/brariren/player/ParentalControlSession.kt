/*
 * Holds process-wide, in-memory parental unlock state. markUnlocked records an unlock according to
 * the policy, isUnlocked checks it, and clear drops it. Both fields are volatile so other threads
 * see the latest writes. Nothing is persisted, so a new process starts locked.
 */
package com.brariren.player

object ParentalControlSession {
    @Volatile
    private var unlockedUntilMillis = 0L

    @Volatile
    private var unlockedForSession = false

    fun isUnlocked(settings: ParentalControlSettings): Boolean {
        // A disabled control counts as unlocked whatever the policy or stored state.
        if (!settings.enabled) return true
        return when (settings.unlockPolicy) {
            // ALWAYS never reports unlocked, so the PIN is needed on every check.
            ParentalUnlockPolicy.ALWAYS -> false
            ParentalUnlockPolicy.APP_SESSION -> unlockedForSession
            else -> System.currentTimeMillis() < unlockedUntilMillis
        }
    }

    fun markUnlocked(settings: ParentalControlSettings) {
        when (settings.unlockPolicy) {
            ParentalUnlockPolicy.ALWAYS -> {
                unlockedForSession = false
                unlockedUntilMillis = 0L
            }

            ParentalUnlockPolicy.APP_SESSION -> unlockedForSession = true
            // Each unlock restarts the window from now. For example, unlocking at 1,000 ms under
            // FIVE_MINUTES unlocks until 301,000 ms.
            ParentalUnlockPolicy.ONE_MINUTE -> unlockedUntilMillis = System.currentTimeMillis() + 60_000L
            ParentalUnlockPolicy.FIVE_MINUTES -> unlockedUntilMillis = System.currentTimeMillis() + 5 * 60_000L
            ParentalUnlockPolicy.FIFTEEN_MINUTES -> unlockedUntilMillis = System.currentTimeMillis() + 15 * 60_000L
        }
    }

    fun clear() {
        unlockedForSession = false
        unlockedUntilMillis = 0L
    }
}
