package com.brariren.player

import ProviderStub
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Catalog calls against the provider stand-in (stubs/ProviderStub.java), started in-process. */
@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))
    private val server = "http://127.0.0.1:${stub.port()}"

    @After
    fun stop() = stub.close()

    private fun login() = runBlocking { XtreamApi.authenticate(server, "demo", "secret").getOrThrow() }

    @Test
    fun loginReadsTheAccount() {
        val login = login()
        assertEquals(XtreamSession(server, "demo", "secret", ""), login.session)
        assertEquals("Active", login.account.status)
        assertEquals("1893456000", login.account.expirationDate)
        assertEquals(listOf("m3u8", "ts"), login.account.allowedOutputFormats)
    }

    @Test
    fun listsEachCategoryKindAndTheItemsOfOneCategory() = runBlocking {
        val session = login().session
        val live = XtreamApi.getLiveCategories(session).getOrThrow()
        assertTrue(live.first().isAll)
        assertEquals(listOf("News", "Sports", "Kids"), live.drop(1).map { it.name })
        val sports = XtreamApi.getLiveChannels(session, "2").getOrThrow()
        assertEquals(listOf("Arena Sports" to 201, "Goal TV" to 202), sports.map { it.name to it.number })
        assertEquals("arenasports.us", sports.first().epgChannelId)
        assertTrue(sports.first().streamUrl.startsWith("$server/live/demo/secret/3."))
        assertEquals(5, XtreamApi.getLiveChannels(session).getOrThrow().size)

        assertEquals(listOf("All Movies", "Action Movies", "Comedy Movies"), XtreamApi.getMovieCategories(session).getOrThrow().map { it.name })
        assertEquals(listOf("The Borrowed Tuba"), XtreamApi.getMovies(session, "11").getOrThrow().map { it.name })
        assertEquals(3, XtreamApi.getMovies(session).getOrThrow().size)
        assertEquals(XtreamContentType.SERIES, XtreamApi.getSeriesCategories(session).getOrThrow().last().contentType)
        assertEquals(listOf("Office Plants"), XtreamApi.getSeries(session, "21").getOrThrow().map { it.name })
    }

    @Test
    fun movieInfoAndSeriesInfoWithSeasonsAndEpisodes() = runBlocking {
        val session = login().session
        val movie = XtreamApi.getMovies(session, "10").getOrThrow().first { it.streamId == 502 }
        val info = XtreamApi.getMovieInfo(session, movie).getOrThrow()
        assertEquals("2019-01-01", info.releaseDate)
        assertTrue(info.plot.startsWith("Two brothers"))
        assertEquals("$server/movie/demo/secret/502.mkv", info.streamUrl)

        val series = XtreamApi.getSeries(session, "20").getOrThrow().single()
        val seriesInfo = XtreamApi.getSeriesInfo(session, series).getOrThrow()
        assertEquals(listOf(1, 2), seriesInfo.seasons.map { it.seasonNumber })
        val first = seriesInfo.seasons.first().episodes
        assertEquals(listOf("First Light", "Fog Bell"), first.map { it.title })
        assertEquals("$server/series/demo/secret/9001.mp4", first.first().streamUrl)
    }

    @Test
    fun wrongPasswordUnreachableServerAndMalformedJsonFail() = runBlocking {
        val refused = XtreamApi.authenticate(server, "demo", "wrong")
        assertEquals("The Xtream username or password was not accepted.", refused.exceptionOrNull()?.message)
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(XtreamApi.authenticate("http://127.0.0.1:$closedPort", "demo", "secret").isFailure)
        garbageServer().use { garbage ->
            val broken = "http://127.0.0.1:${garbage.localPort}"
            assertTrue(XtreamApi.authenticate(broken, "demo", "secret").isFailure)
            assertTrue(XtreamApi.getLiveChannels(XtreamSession(broken, "demo", "secret")).isFailure)
        }
    }
}

/** A server that answers every plain request with a page that is neither JSON nor M3U; a TLS hello is refused. */
internal fun garbageServer(): ServerSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server ->
    thread(isDaemon = true) {
        while (!server.isClosed) runCatching {
            server.accept().use { client ->
                val input = client.getInputStream()
                if (input.read() == 0x16) return@use
                val reader = input.bufferedReader()
                while (reader.readLine().orEmpty().isNotEmpty()) Unit
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 24\r\nConnection: close\r\n\r\n<html>maintenance</html>".toByteArray())
            }
        }
    }
}
