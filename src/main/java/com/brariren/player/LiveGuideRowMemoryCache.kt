/*
 * Caches guide rows per channel in a BoundedMemoryCache sized 512, under keys prefixed with a
 * generation built from server, username, EPG revision and time offset. Calling key clears the
 * cache whenever that generation changes.
 */
package com.brariren.player

internal object LiveGuideRowMemoryCache {
    private val programs = BoundedMemoryCache<String, List<LiveGuideProgram>>(512)
    private var generation = ""

    @Synchronized
    fun key(
        channel: Channel,
        xtreamServer: String,
        xtreamUsername: String,
        epgDataRevision: Int,
        epgTimeOffsetMinutes: Long
    ): String {
        val nextGeneration = "$xtreamServer|$xtreamUsername|$epgDataRevision|$epgTimeOffsetMinutes|"
        if (generation != nextGeneration) {
            programs.clear()
            generation = nextGeneration
        }
        return generation + channel.storageKey()
    }

    @Synchronized
    fun get(key: String): List<LiveGuideProgram>? = programs.get(key)

    @Synchronized
    fun put(key: String, value: List<LiveGuideProgram>) {
        // Drops rows whose key was made under an older generation.
        if (key.startsWith(generation)) programs.put(key, value)
    }

    @Synchronized
    fun clear() = programs.clear()
}
