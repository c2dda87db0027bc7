/*
 * Loads guide programmes for one channel with the Xtream credentials and time offset, then stores
 * them in the shared MutableState.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class FullScreenEpgLoader(
    private val channel: Channel,
    private val xtreamServer: String,
    private val xtreamUsername: String,
    private val xtreamPassword: String,
    private val epgTimeOffsetMinutes: Long,
    private val epgPrograms: MutableState<List<LiveGuideProgram>>
) {
    suspend fun load() {
        val programs = loadGuidePrograms(
            channel = channel,
            server = xtreamServer,
            username = xtreamUsername,
            password = xtreamPassword,
            epgTimeOffsetMinutes = epgTimeOffsetMinutes
        )
        // This runs only after loading returns; if loading throws, the state keeps its previous
        // list.
        setEpgPrograms(epgPrograms, programs)
    }
}
