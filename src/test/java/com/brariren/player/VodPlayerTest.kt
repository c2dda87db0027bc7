/*
 * Plays a generated WAV file through MoviePlayerScreen and SeriesEpisodePlayerScreen in a bare
 * ComponentActivity. advanceClocksUntil moves Robolectric's looper and the Compose clock together,
 * so the player and the UI both progress. The tests check what is stored in the playlist data
 * store and ContinueWatchingStore. They reach the player through PlayerBackControlBridge and
 * PlayerRemoteControlBridge, and through resume prompts; FailingStream triggers error paths. Each
 * test clears the data store first, and the showing state removes the player when its close
 * callback runs.
 */
package com.brariren.player

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A 100 s, 8 kHz mono 8-bit WAV file: a real stream with one audio track and a known length. */
internal fun wavStream(seconds: Int = 100): String {
    // One byte per sample at 8000 samples a second, so 100 s gives 800,000 data bytes.
    val data = seconds * 8000
    val file = File.createTempFile("stream", ".wav").apply { deleteOnExit() }
    // A standard 44-byte RIFF/WAVE header in little-endian order, with PCM format, one channel,
    // 8000 Hz, 8000 bytes a second, 1-byte blocks and 8 bits. The RIFF size is 36 + data, which is
    // 800,036 for 100 s.
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(data)
    }
    // 0x80 is the midpoint of unsigned 8-bit PCM, so the stream is silent. The URI is a file:
    // address that the player opens directly.
    file.writeBytes(header.array() + ByteArray(data) { 0x80.toByte() })
    return file.toURI().toString()
}

/** Moves both clocks on (Robolectric's, which ExoPlayer reads, and Compose's) until [condition], for at most [seconds]. */
internal fun ComposeTestRule.advanceClocksUntil(seconds: Int = 30, condition: () -> Boolean) {
    // Four 250 ms steps per second, so the default 30 s makes 120 rounds. The condition is checked
    // before each step, and the short sleep gives background threads time to run.
    repeat(seconds * 4) {
        if (condition()) return
        mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(5)
    }
    // Checks once more after the last step, so a condition met by the final advance still passes.
    assertTrue("condition not met", condition())
}

/** A stream address that answers every request with 404, counting the requests. */
internal class FailingStream : AutoCloseable {
    /**
     * Counts every request, so a test can see that Retry sent a new one.
     */
    val requests = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of -1 sends the 404 with no body.
        createContext("/") { exchange -> requests.incrementAndGet(); exchange.sendResponseHeaders(404, -1); exchange.close() }
        start()
    }
    /**
     * Only the port matters: every path gets the same 404.
     */
    val url = "http://127.0.0.1:${server.address.port}/movie/u/p/1.mp4"
    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class VodPlayerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set up with the test instance; tearDown destroys it and drains the looper.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * The player is composed only while this is true; each screen's close callback sets it false.
     */
    private val showing = mutableStateOf(true)
    private val restricted = mutableStateOf(false)
    private val recent = mutableStateOf(emptyList<Int>())
    private val revision = mutableStateOf(0)

    /**
     * Empties the playlist data store so no progress from an earlier test yields a resume prompt.
     */
    @Before fun clearStore() = runBlocking<Unit> { context.playlistDataStore.edit { it.clear() } }

    @After fun tearDown() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Movie id 7 with the "wav" extension and the given URL. PlaybackSettings() gives the
     * defaults, and the shared state holders let tests set the restriction and read the recent
     * list.
     */
    private fun play(url: String) {
        val movie = XtreamMovie(7, "Big Movie", "1", "", "", "", "wav", url)
        controller.get().setContent {
            if (showing.value) MoviePlayerScreen(movie, PlaybackSettings(), restricted, recent, revision) { showing.value = false }
        }
        rule.waitForIdle()
    }

    /**
     * Reads the saved position and duration of movie 7, or null when none is stored.
     */
    private fun progress() = runBlocking { PlaylistSettings.getMovieProgress(context, 7) }

    private fun waitFor(condition: () -> Boolean) = rule.advanceClocksUntil(condition = condition)

    // The saved position is read off the main thread, so the resume prompt comes a moment after the player.
    private fun shows(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun progressIsSavedOnLeavingAndOfferedOnTheNextPlay() {
        runBlocking { PlaylistSettings.saveMovieProgress(context, 7, 60_000, 0) }
        play(wavStream())
        shows("You stopped at 1:00.")
        rule.onNodeWithText("▶  Resume 1:00").performClick()
        rule.onNodeWithText("Big Movie").assertExists()
        rule.onNodeWithText("1:00").assertExists()
        waitFor { rule.onAllNodesWithText("1:40").fetchSemanticsNodes().isNotEmpty() }
        // Playing the movie records it in continue watching.
        assertEquals(listOf(7), ContinueWatchingStore.getMovies(context).map { it.streamId })

        // Back leaves through the bridge MainActivity calls; the position and the duration the
        // player learnt are saved.
        rule.runOnIdle { assertTrue(PlayerBackControlBridge.handler!!()) }
        // The duration is saved once the player has learnt it, 100,000 ms for the default WAV.
        waitFor { progress()?.durationMs == 100_000L }
        assertTrue(progress()!!.positionMs >= 60_000L)
        // The handler is cleared once the player is gone.
        assertNull(PlayerBackControlBridge.handler)

        // Composing the player again reads the saved progress and offers the prompt again.
        showing.value = true
        shows("You stopped at 1:00.")
    }

    @Test
    fun startOverPlaysFromZeroAndClearsTheProgress() {
        runBlocking { PlaylistSettings.saveMovieProgress(context, 7, 60_000, 100_000) }
        play(wavStream())
        shows("↺  Start Over")
        rule.onNodeWithText("↺  Start Over").performClick()
        rule.onNodeWithText("0:00").assertExists()
        waitFor { progress() == null }
    }

    @Test
    fun completionOfARestrictedMovieRemovesItsTraces() {
        restricted.value = true
        runBlocking {
            PlaylistSettings.saveMovieProgress(context, 7, 90_000, 100_000)
            // The returned recent list seeds the shared state, so the test sees when the player
            // clears it.
            recent.value = PlaylistSettings.recordRecentMovieId(context, 7)
        }
        ContinueWatchingStore.recordMovie(context, XtreamMovie(7, "Big Movie", "1", "", "", "", "wav", ""))
        play(wavStream())
        shows("▶  Resume 1:30")
        rule.onNodeWithText("▶  Resume 1:30").performClick()
        waitFor { rule.onAllNodesWithText("1:40").fetchSemanticsNodes().isNotEmpty() }
        // Fast forward shuttles to the end, play runs out: progress is finished and the player closes.
        rule.runOnIdle { assertTrue(PlayerRemoteControlBridge.handler!!(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) }
        // Resumes playback so the stream can run out after the shuttle to the end.
        rule.runOnIdle { assertTrue(PlayerRemoteControlBridge.handler!!(KeyEvent.KEYCODE_MEDIA_PLAY)) }
        waitFor { !showing.value }
        waitFor { progress() == null && recent.value.isEmpty() }
        assertTrue(ContinueWatchingStore.getMovies(context).isEmpty())
    }

    @Test
    fun trackMenusListThePlayersTracks() {
        play(wavStream())
        rule.onNodeWithText("Audio").performClick()
        waitFor { rule.onAllNodesWithText("Track 1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Subtitles").performClick()
        // The leading spaces are part of the row's text, so the match is exact.
        rule.onNodeWithText("    Off").assertExists()
        assertFalse(rule.onAllNodesWithText("Track 1", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aPlayerErrorShowsThePromptAndRetryPreparesAgain() = FailingStream().use { stream ->
        play(stream.url)
        waitFor { rule.onAllNodesWithText("Playback error").fetchSemanticsNodes().isNotEmpty() }
        // Recorded before Retry, so a higher count proves the player requested the stream again.
        val before = stream.requests.get()
        rule.onNodeWithText("Retry").performClick()
        waitFor { stream.requests.get() > before }
        // The stream fails again, so the prompt comes back.
        waitFor { rule.onAllNodesWithText("Playback error").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Close").performClick()
        // Close runs the screen's close callback, which hides the player.
        assertFalse(showing.value)
    }

    private val series = XtreamSeries(40, "Long Show", "2", "", "", "")
    /**
     * Builds episodes of season 1 of series 40, with no URL unless one is given.
     */
    private fun episode(number: Int, url: String = "") = SeriesEpisodePlayback(series.seriesId, series.name, 1, number, "Episode $number", url)

    @Test
    fun anEpisodeOffersResumeOnlyWithProgressAndPlaysItsSeriesIntoContinueWatching() = runBlocking {
        val pending = mutableStateOf<SeriesEpisodePlayback?>(null)
        val pendingSeries = mutableStateOf<Int?>(null)
        val pendingPosition = mutableStateOf<Long?>(null)
        val selected = mutableStateOf<SeriesEpisodePlayback?>(null)
        val playing = mutableStateOf(false)
        val season = mutableStateOf<Int?>(null)
        val number = mutableStateOf<Int?>(null)
        val recentSeries = mutableStateOf(emptyList<Int>())
        // Invokes a new PlayEpisodeWithResume on the shared state holders, with this runBlocking
        // scope for its background work.
        suspend fun choose(episode: SeriesEpisodePlayback) = PlayEpisodeWithResume(
            context, 40, episode, pending, pendingSeries, pendingPosition, this, season, number, selected,
            mutableStateOf(null), mutableStateOf(false), mutableStateOf(series), recentSeries, playing
        )()
        // 60 s of 1000 s on S1E2: the episode is held in pending with its position, and nothing
        // plays.
        PlaylistSettings.saveEpisodeProgress(context, 40, 1, 2, 60_000, 1_000_000)
        choose(episode(2))
        assertEquals(episode(2), pending.value)
        assertEquals(60_000L, pendingPosition.value)
        assertFalse(playing.value)

        // Watched to the end: no prompt, it plays from the start and its progress is cleared.
        PlaylistSettings.saveEpisodeProgress(context, 40, 1, 3, 990_000, 1_000_000)
        choose(episode(3))
        assertTrue(playing.value)
        assertEquals(episode(3), selected.value)
        assertEquals(0L, pendingPosition.value)
        assertEquals(3, number.value)
        assertNull(PlaylistSettings.getEpisodeProgress(context, 40, 1, 3))
        assertEquals(listOf(40), ContinueWatchingStore.getSeries(context).map { it.seriesId })
        // The recent series list is updated asynchronously in this scope, so the test polls for up
        // to 5 s.
        withTimeout(5_000) { while (recentSeries.value.isEmpty()) delay(20) }
        assertEquals(listOf(40), recentSeries.value)
    }

    @Test
    fun leavingAnEpisodeSavesItsProgressAndTheLastEpisodePointer() {
        // The episode player starts at 60,000 ms on a 100 s WAV.
        controller.get().setContent {
            if (showing.value) SeriesEpisodePlayerScreen(series, episode(5, wavStream()), 60_000, PlaybackSettings()) { showing.value = false }
        }
        rule.onNodeWithText("Long Show · S1 E5 · Episode 5").assertExists()
        waitFor { rule.onAllNodesWithText("1:40").fetchSemanticsNodes().isNotEmpty() }
        rule.runOnIdle { assertTrue(PlayerBackControlBridge.handler!!()) }
        // Leaving saves asynchronously, so the test waits for the series' resume record.
        waitFor { runBlocking { PlaylistSettings.getSeriesResumeProgress(context, 40) } != null }
        val resume = runBlocking { PlaylistSettings.getSeriesResumeProgress(context, 40) }!!
        // The record points at season 1, episode 5, the episode that was playing.
        assertEquals(listOf(1, 5), listOf(resume.seasonNumber, resume.episodeNumber))
        assertTrue(resume.positionMs >= 60_000L)
    }

    @Test
    fun anEpisodePlayerErrorShowsThePrompt() = FailingStream().use { stream ->
        controller.get().setContent {
            if (showing.value) SeriesEpisodePlayerScreen(series, episode(1, stream.url), 0, PlaybackSettings()) { showing.value = false }
        }
        waitFor { rule.onAllNodesWithText("Playback error").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Close").performClick()
        assertFalse(showing.value)
    }
}
