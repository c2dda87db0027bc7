package com.brariren.player

import ProviderStub
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brariren.player.agent.AgentRestrictionPinStore
import java.nio.ByteBuffer
import java.nio.file.Paths
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.datastore.preferences.core.edit
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app shell through MainActivity, with the provider stand-in (stubs/ProviderStub.java). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MainActivityTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    // The DataStore outlives a Robolectric test, so it is emptied before each start.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking<Unit> { RuntimeEnvironment.getApplication().playlistDataStore.edit { it.clear() } }
    }).around(rule)
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() {
        PlayerRemoteControlBridge.handler = null
        stub.close()
    }

    private fun showing(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun key(code: Int, action: Int = -1): Boolean {
        var consumed = false
        rule.runOnUiThread {
            consumed = if (action >= 0) rule.activity.dispatchKeyEvent(KeyEvent(action, code)) else
                rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) and rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
        return consumed
    }

    private fun addStandInPlaylist(password: String = "secret") {
        rule.waitUntil(30_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(30_000) { showing("Exit") || showing("The Xtream username or password was not accepted.") }
    }

    @Test
    fun addingThePlaylistShowsTheLoginErrorThenActivatesItAndOpensTheStartSection() {
        DefaultStartupCategorySettingsStore.save(rule.activity, DefaultStartupCategory.MOVIES)
        addStandInPlaylist(password = "wrong")
        assertTrue(showing("The Xtream username or password was not accepted."))
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(30_000) { showing("Exit") }
        val stored = runBlocking { PlaylistSettings.getStoredPlaylists(rule.activity) }
        assertEquals(listOf("demo"), stored.map { it.username })
        assertEquals(stored.single().id, runBlocking { PlaylistSettings.getActivePlaylistId(rule.activity) })
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Movies").fetchSemanticsNodes().size == 2 } // rail item and section title
    }

    @Test
    fun backOpensTheExitConfirmationAndBackOrNoClosesIt() {
        addStandInPlaylist()
        rule.waitUntil(30_000) { showing("All channels • 5 channels") } // the start section opens once the playlist is active
        assertTrue(key(KeyEvent.KEYCODE_BACK)) // from the guide back to the rail
        assertFalse(showing("Exit BrariRen?"))
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        rule.onNodeWithText("Exit BrariRen?").assertExists()
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(showing("Exit BrariRen?"))
        rule.onNodeWithText("Exit").performClick()
        rule.onNodeWithText("No").performClick()
        assertFalse(showing("Exit BrariRen?"))
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun settingsShortcutAndDpadReachTheirHandlersAndARecoveryPlanReopensTheSection() {
        addStandInPlaylist()
        assertTrue(key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN))
        assertTrue(key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP))
        assertFalse(key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP)) // an up without its down is not swallowed
        rule.onNodeWithText("General").assertExists()
        assertTrue(key(KeyEvent.KEYCODE_BACK)) // the settings Back handler
        assertFalse(showing("General"))
        key(KeyEvent.KEYCODE_BACK) // from the guide back to the rail
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_DOWN) } // Live TV -> Movies -> TV Shows
        assertEquals(2, rule.onAllNodesWithText("TV Shows").fetchSemanticsNodes().size)
        // As after a crash: the checkpoint is pending, and the next start reopens TV Shows.
        rule.activity.getSharedPreferences("brariren_app_recovery_v1", Context.MODE_PRIVATE).edit().putBoolean("recovery_pending", true).commit()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(30_000) { showing("Exit") }
        assertEquals(2, rule.onAllNodesWithText("TV Shows").fetchSemanticsNodes().size)
    }

    @Test
    fun mediaKeysAreConsumedOnlyWhenTheHandlerTakesThem() {
        val seen = mutableListOf<Int>()
        PlayerRemoteControlBridge.handler = { seen += it; false }
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN))
        PlayerRemoteControlBridge.handler = { seen += it; true }
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN))
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), seen)
    }

    @Test
    fun theBottomEdgeGuardSwallowsTheWholeGesture() {
        rule.waitUntil(30_000) { showing("Add playlist") }
        var results = emptyList<Boolean>()
        rule.runOnUiThread {
            val height = rule.activity.window.decorView.height.toFloat()
            val t = SystemClock.uptimeMillis()
            results = listOf(MotionEvent.ACTION_DOWN to height - 4f, MotionEvent.ACTION_MOVE to height / 2, MotionEvent.ACTION_UP to height / 2)
                .map { (action, y) -> MotionEvent.obtain(t, t, action, 100f, y, 0).let { e -> rule.activity.dispatchTouchEvent(e).also { e.recycle() } } }
        }
        assertEquals(listOf(true, true, true), results)
        rule.onNodeWithText("M3U URL").performClick() // the next gesture reaches the page again
        rule.onNode(hasSetTextAction() and hasText("Playlist URL")).assertExists()
    }

    private fun readsWhole(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().let { nodes ->
        nodes.isNotEmpty() && rule.runOnIdle {
            nodes.all { node ->
                val layouts = mutableListOf<TextLayoutResult>()
                node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
                layouts.isNotEmpty() && !layouts[0].isLineEllipsized(0)
            }
        }
    }

    /**
     * As on a TV (no touchscreen): Back from the guide to the rail, Down [steps] times to the
     * section, then Right into its category and on through the posters (poster-only by default,
     * so the header counts the focused poster).
     */
    private fun focusPosterWithTheDpad(steps: Int, count: String) {
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        addStandInPlaylist()
        // As a person does: wait until the guide has settled on the first channel's current programme.
        val current = if (Calendar.getInstance().get(Calendar.MINUTE) < 30) "Headlines" else "Evening Report"
        rule.waitUntil(30_000) { rule.onAllNodesWithText(current, substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(readsWhole("World Report HD") && readsWhole(current)) // the guide's rows at TV size
        key(KeyEvent.KEYCODE_BACK)
        repeat(steps) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        rule.waitUntil(30_000) { showing("1/$count") }
        repeat(3) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        rule.waitUntil(10_000) { showing("2/$count") }
    }

    @Test
    fun aMovieChosenInMoviesPlaysAndBackReturnsToItsPosterUnderContinueWatchingWithItsResume() {
        focusPosterWithTheDpad(1, "3")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The stand-in's stream lasts the movie's 1:40:00; it plays until its progress is saved (30 s on).
        rule.waitUntil(30_000) { showing("Iron Orchard") && showing("Subtitles") && showing("1:40:00") }
        val progress = { runBlocking { PlaylistSettings.getMovieProgress(rule.activity, 502) } }
        rule.advanceClocksUntil(seconds = 120) { progress() != null }
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        rule.waitUntil(30_000) { !showing("Subtitles") && showing("2/3") }
        key(KeyEvent.KEYCODE_DPAD_RIGHT) // the focus is back on the poster it came from
        rule.waitUntil(10_000) { showing("3/3") }
        // Left to the categories, Up to Continue Watching: the movie is there, and OK offers the resume.
        repeat(3) { key(KeyEvent.KEYCODE_DPAD_LEFT) }
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_UP) }
        rule.waitUntil(10_000) { showing("1/1") }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(30_000) { showing("You stopped at ${formatResumePosition(progress()!!.positionMs)}.") }
    }

    // The native graphics runtime resolves its NIO buffer classes once, on first use; done first
    // from Coil's decoding threads it can't find them and aborts the JVM, so it is done here.
    private fun useNativeGraphicsFirstOnTheUiThread() =
        rule.runOnUiThread { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4)) }

    /** The colour drawn at the centre of the smallest node described as [description]. */
    private fun centreColour(description: String): Int? {
        val node = rule.onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes()
            .minByOrNull { it.size.width } ?: return null
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(node.boundsInWindow.center.x.toInt(), node.boundsInWindow.center.y.toInt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun moviePostersShowTheProvidersArt() {
        DefaultStartupCategorySettingsStore.save(rule.activity, DefaultStartupCategory.MOVIES)
        useNativeGraphicsFirstOnTheUiThread()
        addStandInPlaylist()
        // stubs/provider-data/movies.tsv gives Harbor Run the poster colour c0392b.
        rule.waitUntil(30_000) { centreColour("Harbor Run") == 0xffc0392b.toInt() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, for the guide's rows
    fun aSeriesChosenInTvShowsOpensItsPage() {
        useNativeGraphicsFirstOnTheUiThread() // the guide's channel logos load
        focusPosterWithTheDpad(2, "2")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(30_000) { showing("1. Repotting") && showing("2. Overwatered") }
        key(KeyEvent.KEYCODE_BACK) // the series page closes on the poster it came from
        rule.waitUntil(30_000) { !showing("1. Repotting") && showing("2/2") }
    }

    @Test
    fun okOnARestrictedMovieCategoryAsksForThePinAndTheRightOneShowsItsPosters() {
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        AgentRestrictionPinStore.save(rule.activity, "1234")
        addStandInPlaylist()
        val id = runBlocking { PlaylistSettings.getActivePlaylistId(rule.activity) }
        RestrictedCategoryStore.setRestricted(rule.activity, RestrictedCategoryKind.MOVIES, id, "Comedy Movies", true)
        rule.activityRule.scenario.recreate()
        rule.waitUntil(30_000) { showing("Exit") }
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_DPAD_DOWN) // Movies
        rule.waitUntil(30_000) { showing("1/3") }
        key(KeyEvent.KEYCODE_DPAD_RIGHT) // All Movies
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_DOWN) } // Action Movies, then the locked Comedy Movies
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(10_000) { showing("Enter PIN to unlock Comedy Movies") }
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(30_000) { showing("1/1") }
    }
}
