package com.brariren.player.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brariren.player.PlaylistSettings
import com.brariren.player.agent.AgentSyncStatus.ACTIVE
import com.brariren.player.agent.AgentSyncStatus.DISABLED
import com.brariren.player.agent.AgentSyncStatus.PENDING
import com.brariren.player.agent.AgentSyncStatus.SUSPENDED
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun statusParserTakesAliasesAndFailuresAreClassified() {
        assertEquals(ACTIVE, parseAgentSyncStatus(" authorized "))
        assertEquals(DISABLED, parseAgentSyncStatus("Revoked"))
        assertEquals(PENDING, parseAgentSyncStatus("pending"))
        assertEquals(SUSPENDED, parseAgentSyncStatus("SUSPENDED"))
        assertThrows(IOException::class.java) { parseAgentSyncStatus("expired") }
        assertTrue(AgentApi.isServiceUnavailable(AgentServiceHttpException(503, "busy")))
        assertFalse(AgentApi.isServiceUnavailable(AgentServiceHttpException(404, "gone")))
        assertTrue(AgentApi.isServiceUnavailable(IOException("offline")))
    }

    @Test
    fun syncReplyIsParsedIntoStatusAndConfiguration() {
        val reply = AgentApi.parseResponse(
            """{"status":" active ","message":" ok ","configuration":{"version":3,"profile_name":" ",
            "server_url":" http://panel.test ","username":"u","password":" p ","restriction_code":"1234"}}"""
        )
        val configuration = AgentXtreamConfiguration(3, "brariRen Agent", "http://panel.test", "u", " p ", "1234")
        assertEquals(AgentSyncResponse(ACTIVE, "ok", configuration), reply)
        assertTrue(configuration.isComplete())
        val incomplete = AgentApi.parseResponse(
            """{"status":"ACTIVE","configuration":{"server_url":"http://panel.test","username":"u","password":"p"}}"""
        )
        assertFalse(incomplete.configuration!!.isComplete())
        assertNull(AgentApi.parseResponse("""{"status":"PENDING"}""").configuration)
    }

    @Test
    fun offlineGraceStartsOnlyWhileActiveAndEndsAfter15Days() {
        val state = context.getSharedPreferences("brariren_agent_server_state", Context.MODE_PRIVATE)
        AgentStateStore.recordSuccessfulSync(context, PENDING)
        AgentStateStore.startOfflineGraceIfNeeded(context)
        assertEquals(0L, state.getLong("offline_grace_started_at", 0L))
        AgentStateStore.recordSuccessfulSync(context, ACTIVE)
        AgentStateStore.startOfflineGraceIfNeeded(context)
        assertTrue(AgentStateStore.canUseOfflineGrace(context))
        val sixteenDaysAgo = System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000
        state.edit().putLong("offline_grace_started_at", sixteenDaysAgo).commit()
        AgentStateStore.startOfflineGraceIfNeeded(context)
        assertFalse(AgentStateStore.canUseOfflineGrace(context))
        AgentStateStore.clearServerActivationEvidence(context)
        assertFalse(AgentStateStore.wasPreviouslyActive(context))
    }

    @Test
    fun identitySurvivesRestartAndRotatesOnConflict() {
        val first = AgentIdentity.getOrCreate(context)
        assertTrue(Regex("IPF-[0-9A-Z]{4}-[0-9A-Z]{4}").matches(first.deviceId))
        assertEquals(first, AgentIdentity.getOrCreate(context))
        assertTrue(AgentApi.isDeviceIdentityConflict(AgentDeviceIdentityConflictException("taken")))
        val rotated = AgentIdentity.rotate(context)
        assertNotEquals(first.deviceId, rotated.deviceId)
        assertEquals(rotated, AgentIdentity.getOrCreate(context))
    }

    @Test
    fun installerMakesTheAssignedServerTheOnlyActivePlaylistWithItsPin() = runBlocking {
        PlaylistSettings.upsertXtreamPlaylist(context, "Old", "http://old.test", "a", "b", "", makeActive = true)
        val configuration = AgentXtreamConfiguration(2, "Agent TV", "http://panel.test", "user", "pw", "4321")
        assertTrue(AgentConfigurationInstaller.needsInstall(context, configuration))
        AgentConfigurationInstaller.install(context, configuration)
        val playlist = PlaylistSettings.getStoredPlaylists(context).single()
        assertEquals(listOf("Agent TV", "http://panel.test", "user", "pw"),
            listOf(playlist.name, playlist.serverUrl, playlist.username, playlist.password))
        assertEquals(playlist.id, PlaylistSettings.getActivePlaylistId(context))
        assertEquals("4321", AgentRestrictionPinStore.get(context))
        assertFalse(AgentConfigurationInstaller.needsInstall(context, configuration))
        assertTrue(AgentConfigurationInstaller.needsInstall(context, configuration.copy(restrictionCode = "1111")))
    }
}
