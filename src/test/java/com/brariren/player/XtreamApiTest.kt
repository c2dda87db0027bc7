package com.brariren.player

import ProviderStub
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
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

    /**
     * getOrThrow turns a failed login into the test's own failure, with the loader's exception.
     */
    private fun login() = runBlocking { XtreamApi.authenticate(server, "demo", "secret").getOrThrow() }

    @Test
    fun loginReadsTheAccount() {
        val login = login()
        // The session keeps the server, username and password exactly as given, with an empty
        // fourth field.
        assertEquals(XtreamSession(server, "demo", "secret", ""), login.session)
        assertEquals("Active", login.account.status)
        assertEquals("1893456000", login.account.expirationDate)
        assertEquals(listOf("m3u8", "ts"), login.account.allowedOutputFormats)
    }

    @Test
    fun listsEachCategoryKindAndTheItemsOfOneCategory() = runBlocking {
        val session = login().session
        val live = XtreamApi.getLiveCategories(session).getOrThrow()
        // The first live category is the catch-all entry; drop(1) leaves the provider's own
        // categories in their order.
        assertTrue(live.first().isAll)
        assertEquals(listOf("News", "Sports", "Kids"), live.drop(1).map { it.name })
        val sports = XtreamApi.getLiveChannels(session, "2").getOrThrow()
        assertEquals(listOf("Arena Sports" to 201, "Goal TV" to 202), sports.map { it.name to it.number })
        assertEquals("arenasports.us", sports.first().epgChannelId)
        // Only the prefix up to the stream id is checked, so the extension after it is left open.
        assertTrue(sports.first().streamUrl.startsWith("$server/live/demo/secret/3."))
        // Without a category id the call returns all five channels, not only the two sports ones.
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
        // first throws if no movie has stream id 502, which fails the test before getMovieInfo
        // runs.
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
        // use closes the socket at once, leaving a port on which nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(XtreamApi.authenticate("http://127.0.0.1:$closedPort", "demo", "secret").isFailure)
        // The HTML reply is neither JSON nor M3U, so login and the channel list must both come
        // back as failures rather than throw.
        garbageServer().use { garbage ->
            val broken = "http://127.0.0.1:${garbage.localPort}"
            assertTrue(XtreamApi.authenticate(broken, "demo", "secret").isFailure)
            assertTrue(XtreamApi.getLiveChannels(XtreamSession(broken, "demo", "secret")).isFailure)
        }
    }

    @Test
    fun aCancelledCatalogLoadLeavesNoErrorAndANextStartWithoutTheProviderShowsTheSeriesSnapshot() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        // A front for the stand-in that holds the movie list request, so a load is cancelled inside it.
        val inMovieList = CountDownLatch(1)
        val front = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (!front.isClosed) runCatching {
                front.accept().use { client ->
                    val input = client.getInputStream()
                    // 0x16 is the first byte of a TLS handshake. For a plain request this read
                    // consumes the G of GET, so the request line reads "ET /path HTTP/1.1";
                    // split(" ")[1] still yields the path.
                    if (input.read() == 0x16) return@use // an https attempt fails at once
                    val reader = input.bufferedReader()
                    val target = reader.readLine().split(" ")[1]
                    while (reader.readLine().orEmpty().isNotEmpty()) Unit
                    // Counting down tells the test the movie list is in flight, and the 500 ms
                    // sleep holds the reply so the cancel arrives while the load waits on it.
                    if ("get_vod_streams" in target) inMovieList.countDown().also { Thread.sleep(500) }
                    val body = URL(server + target).readBytes()
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
                }
            }
        }
        val session = XtreamSession("http://127.0.0.1:${front.localPort}", "demo", "secret")
        val catalogs = Catalogs()
        // Dispatchers.Default runs the load on another thread, so runBlocking's thread stays free
        // to wait on the latch and cancel.
        val cancelled = launch(Dispatchers.Default) { catalogs.load(context, session) }
        assertTrue(inMovieList.await(10, TimeUnit.SECONDS))
        cancelled.cancelAndJoin()
        // Cancellation must not be reported as a movie error.
        assertEquals("", catalogs.movieError.value)
        // A second load through the same front completes, and all three error holders stay empty.
        catalogs.load(context, session)
        assertEquals(listOf("", "", ""), listOf(catalogs.movieError.value, catalogs.seriesError.value, catalogs.error.value))
        assertEquals(3, catalogs.movies.value.size)

        front.close() // the provider stopped
        // With the front closed, a fresh holder still gets both series, with seriesReady set and
        // no series error, from what the earlier completed load left in this context.
        val next = Catalogs().apply { load(context, session) }
        assertEquals(listOf("Lighthouse Keepers", "Office Plants"), next.series.value.map { it.name })
        assertEquals(listOf(true, ""), listOf(next.seriesReady.value, next.seriesError.value))
    }
}

/** The holders BrariRenApp hands loadXtreamCatalogs. */
private class Catalogs {
    val movies = mutableStateOf(emptyList<XtreamMovie>())
    val series = mutableStateOf(emptyList<XtreamSeries>())
    val movieCategories = mutableStateOf(emptyList<XtreamCategory>())
    val seriesCategories = mutableStateOf(emptyList<XtreamCategory>())
    val movieReady = mutableStateOf(false)
    val seriesReady = mutableStateOf(false)
    val movieError = mutableStateOf("")
    val seriesError = mutableStateOf("")
    val loaded = mutableStateOf(false)
    val loading = mutableStateOf(false)
    val error = mutableStateOf("")

    /**
     * The holders go to loadXtreamCatalogs in its parameter order, so a change to that signature
     * needs the same change here.
     */
    suspend fun load(context: Context, session: XtreamSession) = loadXtreamCatalogs(
        context, session, "p1", movies, series, movieCategories, seriesCategories, movieReady, seriesReady,
        movieError, seriesError, loaded, loading, error
    )
}

/** A server that answers every plain request with a page that is neither JSON nor M3U; a TLS hello is refused. */
internal fun garbageServer(): ServerSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server ->
    thread(isDaemon = true) {
        // runCatching keeps one failed connection from ending the loop; once the socket is closed,
        // accept fails and the isClosed check stops the thread.
        while (!server.isClosed) runCatching {
            server.accept().use { client ->
                val input = client.getInputStream()
                if (input.read() == 0x16) return@use
                val reader = input.bufferedReader()
                while (reader.readLine().orEmpty().isNotEmpty()) Unit
                // Content-Length 24 is the byte length of the body: "<html>" is 6, "maintenance"
                // 11 and "</html>" 7.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 24\r\nConnection: close\r\n\r\n<html>maintenance</html>".toByteArray())
            }
        }
    }
}
