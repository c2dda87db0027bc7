/*
 * Tests the live full-screen player two ways. LiveFullScreenPlayerTest logs in through
 * MainActivity's Add playlist form against a ProviderStub server. It then drives the player with
 * key events sent through the activity. FullScreenPlayerScreenTest composes FullScreenPlayer alone
 * in a bare ComponentActivity, with a real player and streams the test serves, and feeds
 * PlaybackRetryController chosen clock times directly. Both classes check that the static
 * PlayerBackControlBridge and PlayerRemoteControlBridge handlers are set while the player is up
 * and null once it is left.
 */
package com.brariren.player

import ProviderStub
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live full-screen player through MainActivity, with the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class LiveFullScreenPlayerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Serves the data under stubs/provider-data; the Server field is pointed at it through
     * stub.port().
     */
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    /**
     * Clearing the playlist DataStore after each test sends the next test back to the empty Add
     * playlist screen that it waits for.
     */
    @After
    fun stop() = runBlocking<Unit> {
        stub.close()
        rule.activity.playlistDataStore.edit { it.clear() }
    }

    /**
     * Use substring = true for lines that carry more than the searched words, such as a programme
     * line that starts with "Next: ".
     */
    private fun showing(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Only focusable nodes match, so this finds the row the D-pad lands on rather than some other
     * text with the same words; onNode fails if more than one row matches.
     */
    private fun row(text: String) = rule.onNode(hasText(text, substring = true) and isFocusable())

    private fun key(code: Int) {
        // A down and an up through dispatchKeyEvent take the same route as a remote key, so the
        // activity's key handling and the bridges see them.
        rule.runOnUiThread { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { rule.activity.dispatchKeyEvent(KeyEvent(it, code)) } }
        // Waiting for idle lets the recomposition finish, so the check right after a key sees its
        // result.
        rule.waitForIdle()
    }

    @Test
    fun aChannelOpensFullScreenChannelUpDownWalkTheGroupAndBackReturnsToTheGuide() {
        AppearanceSettingsStore.save(rule.activity, AppearanceSettings(playerRecentDelaySec = 0)) // a channel counts at once
        rule.waitUntil(10_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(10_000) { showing("Metro News", substring = true) }
        // The All channels group makes Up and Down walk every channel, so the wrap happens between
        // 101 and 301.
        row("All channels").performClick()
        // OK on a channel previews it, OK on the previewed channel opens it full screen.
        row("Metro News").performClick()
        row("Metro News").performClick()
        // "101" is the overlay's channel number, shown once full screen is open.
        rule.waitUntil(5_000) { showing("101") }
        // Both handlers must be set for Back and the D-pad to reach the player instead of the
        // guide.
        assertTrue(PlayerBackControlBridge.handler != null && PlayerRemoteControlBridge.handler != null)
        // The overlay's programme lines come from the stand-in's guide for the channel.
        rule.waitUntil(10_000) { showing("Next: ", substring = true) }

        // OK hides the overlay; then Up and Down change channel and wrap at the group's ends.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(!showing("101"))
        // Up on the group's first channel, 101, wraps to its last, 301.
        key(KeyEvent.KEYCODE_DPAD_UP)
        rule.waitUntil(5_000) { showing("301") }
        // OK again before each move, so the next wait is met by the overlay of the channel reached
        // and not by an earlier one.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        rule.waitUntil(5_000) { showing("101") }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        rule.waitUntil(5_000) { showing("102") }
        // Visits 101, 301, 101, 102 are kept once each, newest first: stream:2 (102), stream:1
        // (101), stream:5 (301). The second visit to 101 moves it forward instead of adding a
        // duplicate.
        rule.waitUntil(5_000) { runBlocking { PlaylistSettings.getRecentLiveChannelKeys(rule.activity) } == listOf("stream:2", "stream:1", "stream:5") }

        key(KeyEvent.KEYCODE_MENU) // the settings shortcut does not open the settings under the player
        assertFalse(showing("General"))

        // Back leaves full screen, clears the bridges and puts the focus on the last channel.
        key(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(5_000) { !showing("102") }
        assertNull(PlayerBackControlBridge.handler)
        assertNull(PlayerRemoteControlBridge.handler)
        // "World Report" matches the row of the last channel, 102, which must hold the focus.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("World Report", substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }
}


/** The full-screen player on its own, with streams the test controls, and its retry rules. */
@RunWith(RobolectricTestRunner::class)
class FullScreenPlayerScreenTest {
    /**
     * An empty rule, because the content is set on the activity that the controller builds.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * A real player with default PlaybackSettings; tearDown releases it before the activity is
     * destroyed.
     */
    private val player = buildBrarirenPlayer(context, PlaybackSettings())
    /**
     * FullScreenPlayer is composed only while this is true; its close callback sets it to false.
     */
    private val showing = mutableStateOf(true)

    @After fun tearDown() {
        player.release()
        controller.pause().stop().destroy()
        // Idling the main looper runs work still posted from the release and destroy.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun play(url: String) {
        val channel = Channel(7, "Test One", "News", "Morning Show", "Noon Show", "", emptyList(), url)
        controller.get().setContent {
            // A one-channel list, so the player has no other channel to switch to.
            if (showing.value) FullScreenPlayer(player, mutableStateOf(channel), listOf(channel), mutableStateOf(emptyList()), "", "", "", 0) {
                showing.value = false
            }
        }
        rule.waitForIdle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 120 rounds of 250 ms give a condition 30 s of compose and looper time. The 5 ms
        // real sleep each round gives work on other threads, such as the stream requests, time to
        // run.
        repeat(120) {
            if (condition()) return
            rule.mainClock.advanceTimeBy(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(5)
        }
        assertTrue("condition not met", condition())
    }

    @Test
    fun aFailingStreamShowsThePromptRetryLoadsAgainAndCloseLeaves() = FailingStream().use { stream ->
        play(stream.url)
        assertEquals(stream.url, player.currentMediaItem?.localConfiguration?.uri.toString())
        waitFor { rule.onAllNodesWithText("Playback error").fetchSemanticsNodes().isNotEmpty() }
        // The count is taken first, so only a request made after Retry meets the next wait.
        val before = stream.requests.get()
        rule.onNodeWithText("Retry").performClick()
        waitFor { stream.requests.get() > before }
        waitFor { rule.onAllNodesWithText("Playback error").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Close").performClick()
        assertFalse(showing.value)
        // runOnIdle waits until the player has left the composition, so the back handler has been
        // cleared when it is checked.
        rule.runOnIdle { assertNull(PlayerBackControlBridge.handler) }
    }

    @Test
    fun theSettingsChangeTheFitModeAndCloseAfterFourIdleSeconds() {
        play(wavStream())
        rule.onNodeWithText("Morning Show").assertExists()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("    Screen size").performClick()
        // The four leading spaces mark an option that is not chosen; "✓  " marks the chosen one.
        rule.onNodeWithText("    Stretched fit").performClick()
        rule.onNodeWithText("✓  Stretched fit").assertExists()
        // 4,100 ms without input passes the four idle seconds, and the menu with its check mark
        // closes.
        rule.mainClock.advanceTimeBy(4_100)
        rule.onAllNodesWithText("✓  Stretched fit").assertCountEquals(0)
    }

    @Test
    fun theRetryControllerWaitsOutTheLoadGraceThenTriesThreeTimesAndPauses() {
        val retry = PlaybackRetryController(0)
        val stalled = { now: Long -> retry.sample(now, eligible = true, isPlaying = false) }
        // Stalled from time 0, nothing is tried before 45,000 ms. Tries 1, 2 and 3 then follow at
        // 45,000, 50,000 and 55,000, five seconds apart, and at 60,000 there is nothing more.
        assertEquals(listOf(null, 1, null, 2, 3, null), listOf(44_999L, 45_000L, 49_999L, 50_000L, 55_000L, 60_000L).map(stalled))
        assertEquals("Waiting to retry…", retry.status)
        // After the three tries the controller waits 20 s: try 1 comes again at 75,000, 20,000
        // after the try at 55,000.
        assertEquals(listOf(null, 1), listOf(74_999L, 75_000L).map(stalled))
        // A short run of playback keeps the count and moves the next try to the freeze timeout.
        assertNull(retry.sample(80_000, eligible = true, isPlaying = true))
        // The next try, still counted as 2, comes 15 s after the playback sample at 80,000.
        assertEquals(listOf(null, 2), listOf(94_999L, 95_000L).map(stalled))
        // Ten seconds of playback start the count again; leaving eligibility opens a new grace.
        retry.sample(96_000, eligible = true, isPlaying = true)
        retry.sample(106_000, eligible = true, isPlaying = true)
        // Playback from 96,000 to 106,000 reset the count, so try 1 comes 15 s later at 121,000.
        assertEquals(1, stalled(121_000))
        retry.sample(130_000, eligible = false, isPlaying = false)
        // Ineligible at 130,000, so a fresh 45 s grace runs, and try 1 comes at 175,000.
        assertEquals(listOf(null, 1), listOf(174_999L, 175_000L).map(stalled))
    }
}
