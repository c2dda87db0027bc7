/*
 * Remembers one unlocked movie category id together with the session identity it belongs to. The
 * id is restored only while that same identity is current, and clear from another identity leaves
 * it untouched.
 */
package com.brariren.player

internal object RestrictedMovieBrowseUnlockSession {
    private var sessionIdentity: Int? = null
    private var categoryId: String? = null

    fun restoredCategoryId(currentSessionIdentity: Int): String? =
        categoryId.takeIf { sessionIdentity == currentSessionIdentity }

    fun unlock(currentSessionIdentity: Int, unlockedCategoryId: String) {
        sessionIdentity = currentSessionIdentity
        categoryId = unlockedCategoryId
    }

    fun clear(currentSessionIdentity: Int) {
        if (sessionIdentity == currentSessionIdentity) categoryId = null
    }
}
