/*
 * Checks the Xtream live guide API, the M3U playlist loader and the external XMLTV importer
 * against a ProviderStub HTTP server on loopback that serves files from stubs/provider-data. Each
 * test builds its URLs from the stub's port, calls the code under test inside runBlocking, and
 * then either unwraps the Result with getOrThrow or reads its exceptionOrNull message. The tests
 * that touch persistent EPG data call EpgPersistentStore.initialize with the Robolectric
 * application context first. The @After hook closes the stub, so in the stored-guide test, which
 * closes it midway, close runs twice.
 */
package com.brariren.player

import ProviderStub
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live guide EPG, M3U playlists and external XMLTV against the provider stand-in (stubs/ProviderStub.java). */
@RunWith(RobolectricTestRunner::class)
class ProviderGuideTest {
    /**
     * Robolectric's application context, used by the EPG store and for the external-xmltv cache
     * directory check.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 is passed in, and every URL reads the actual port back through port().
     */
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))
    private val server = "http://127.0.0.1:${stub.port()}"

    @After
    fun stop() = stub.close()

    @Test
    fun shortEpgIsReadableAndInTimeOrder() = runBlocking {
        // Taken before the request, so the first programme's window must cover a moment earlier
        // than the response.
        val now = System.currentTimeMillis()
        val programs = XtreamLiveGuideApi.getShortEpg(server, "demo", "secret", streamId = 1, limit = 4).getOrThrow()
        // Comparing the list with a sorted copy checks time order without depending on the exact
        // times the stub produces.
        assertEquals(programs.sortedBy { it.startMillis }, programs)
        // The first programme must be on air now, with its start inclusive and its end exclusive.
        assertTrue(programs.first().startMillis <= now && now < programs.first().endMillis)
        assertTrue(programs.all { it.title in setOf("Headlines", "Evening Report", "Late Edition") })
        val metadata = XtreamLiveGuideApi.getLiveMetadata(server, "demo", "secret").getOrThrow()
        // Only ids 1, 4 and 5 are kept. The expected map has no key 4, so the metadata must hold
        // no entry at all for stream 4. An entry with a null epgChannelId would add 4 to null and
        // fail the comparison.
        assertEquals(mapOf(1 to "metronews.us", 5 to "cartoonbay.ca"), metadata.filterKeys { it in setOf(1, 4, 5) }.mapValues { it.value.epgChannelId })
    }

    @Test
    fun guideEpgIsStoredAndServedFromTheStoreOnceTheServerIsGone() = runBlocking {
        // Must run before getGuideEpg so that the fetched guide is written to the persistent
        // store.
        EpgPersistentStore.initialize(context)
        val guide = XtreamLiveGuideApi.getGuideEpg(server, "demo", "secret", streamId = 1).getOrThrow()
        assertEquals(listOf("Morning Desk", "Market Watch", "Headlines", "Evening Report", "Late Edition"), guide.map { it.title })
        // With the server closed and the in-memory EPG cache cleared, the second call can only be
        // served from EpgPersistentStore.
        stub.close()
        XtreamLiveGuideApi.clearEpgCache()
        assertEquals(guide.map { it.title }, XtreamLiveGuideApi.getGuideEpg(server, "demo", "secret", streamId = 1).getOrThrow().map { it.title })
    }

    @Test
    fun m3uPlaylistLoadsIntoChannelsWithGroupsAndNumbers() = runBlocking {
        val channels = PlaylistLoader.load("$server/get.php?username=demo&password=secret&type=m3u_plus").getOrThrow()
        assertEquals(listOf(101, 102, 201, 202, 301), channels.map { it.number })
        assertEquals(listOf("News", "News", "Sports", "Sports", "Kids"), channels.map { it.group })
        // The stream and logo URLs use the same server base, so the whole first channel can be
        // compared with equals.
        assertEquals(M3uChannel(101, "Metro News", "News", "$server/live/demo/secret/1.ts", "$server/images/c0392b.png", "metronews.us"), channels.first())
    }

    @Test
    fun wrongPasswordAndMalformedPlaylistOrEpgFail() = runBlocking {
        assertEquals("Playlist request failed. HTTP 403", PlaylistLoader.load("$server/get.php?username=demo&password=wrong").exceptionOrNull()?.message)
        // use closes garbageServer when the block ends, even if an assertion fails.
        garbageServer().use { garbage ->
            val broken = "http://127.0.0.1:${garbage.localPort}"
            assertEquals("Playlist downloaded, but no channels were found.", PlaylistLoader.load("$broken/list.m3u").exceptionOrNull()?.message)
            // For the EPG call only the failure itself is checked, not its message.
            assertTrue(XtreamLiveGuideApi.getShortEpg(broken, "demo", "secret", 1).isFailure)
        }
    }

    @Test
    fun externalXmlTvIsDownloadedMatchedStoredAndCleared() = runBlocking {
        EpgPersistentStore.initialize(context)
        val targets = listOf(
            XmlTvTarget("metro", "metronews.us", "Metro News"),
            XmlTvTarget("goal", channelName = "Goal TV", channelGroup = "Sports"),
            XmlTvTarget("arena", channelName = "Arena Sports Canada")
        )
        // The UK copy is a weaker (-70 off-region) match for Arena Sports Canada that comes later.
        val sources = listOf(XmlTvSource("Stand-in guide", "$server/epg/guide.xml.gz"), XmlTvSource("Stand-in guide UK", "$server/epg/guide.xml"))
        assertTrue(ExternalXmlTvApi.refresh(context, sources, targets).getOrThrow() > 0)
        // metro carries an XMLTV id and matches exactly. goal has only a name and a group, and
        // matches goal.feed after name cleaning. arena matches by broad name, credited to the
        // first source.
        assertEquals(XmlTvMatchTier.EXACT_ID, ExternalXmlTvApi.getStrongMatchInfo("metro")?.tier)
        assertEquals("goal.feed" to XmlTvMatchTier.CLEANED_MATCH, ExternalXmlTvApi.getStrongMatchInfo("goal")?.let { it.xmlChannelId to it.tier })
        assertEquals("Stand-in guide" to XmlTvMatchTier.BROAD_NAME, ExternalXmlTvApi.getBroadMatchInfo("arena")?.let { it.sourceName to it.tier })
        assertEquals(listOf("Goal Rush", "Transfer Talk"), ExternalXmlTvApi.getPrograms("goal").map { it.title })
        assertTrue(EpgPersistentStore.programCount() > 0)

        // Clearing the external cache drops the match info and the cache directory. Programmes
        // already copied into EpgPersistentStore stay until clearXmlTvPrograms.
        ExternalXmlTvApi.clearExternalXmlTvCache(context)
        assertNull(ExternalXmlTvApi.getStrongMatchInfo("metro"))
        assertFalse(File(context.cacheDir, "external-xmltv").exists())
        assertEquals(listOf("Goal Rush", "Transfer Talk"), ExternalXmlTvApi.getPrograms("goal").map { it.title })
        EpgPersistentStore.clearXmlTvPrograms()
        assertTrue(ExternalXmlTvApi.getPrograms("goal").isEmpty())
    }
}
