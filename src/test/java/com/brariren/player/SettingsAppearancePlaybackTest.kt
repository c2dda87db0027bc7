/*
 * Walks MainActivity's settings pages on a 960x540 landscape screen and checks both what the UI
 * shows and what the settings stores hold. A RuleChain clears the playlist DataStore on the
 * application before the compose rule launches the activity, so each test starts on the Add
 * playlist form. openSettings connects to a local ProviderStub, runs an optional callback on the
 * loaded guide, and then presses Menu. Navigation uses key events and clicks on labels in the
 * order given, scrolling each label into view first. The playback test uses reflection on private
 * ExoPlayer fields to check the buffer size and the decoder order.
 */
package com.brariren.player

import ProviderStub
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.datastore.preferences.core.edit
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.nio.file.Paths
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The Appearance, Playback, Remote control, Other and History settings pages through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsAppearancePlaybackTest {
    /**
     * Not a rule on its own; it runs only inside the chain below, after the DataStore has been
     * cleared.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the activity launches, because outerRule wraps the compose rule.
        override fun before() = runBlocking<Unit> { RuntimeEnvironment.getApplication().playlistDataStore.edit { it.clear() } }
    }).around(rule)
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() = stub.close()

    /**
     * Matches the whole text exactly, not substrings.
     */
    private fun showing(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun key(code: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    /**
     * Clicks each label in turn, scrolling it into view and waiting for idle so that the next
     * label exists before it is clicked.
     */
    private fun click(vararg labels: String) = labels.forEach {
        rule.onNodeWithText(it).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Counts only focusable nodes, so plain text with the same words is ignored.
     */
    private fun listed(text: String) = rule.onAllNodes(hasText(text) and isFocusable()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Top edge in root coordinates, used to compare the vertical order of nodes.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * beforeMenu runs on the loaded guide before the settings cover it, which lets a test capture
     * a baseline.
     */
    private fun openSettings(beforeMenu: () -> Unit = {}) {
        rule.waitUntil(30_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(30_000) { showing("Metro News") }
        beforeMenu()
        key(KeyEvent.KEYCODE_MENU)
    }

    @Test
    fun aChosenThemeIsAppliedAndKeptAfterARestartAndAPrefixRuleRenamesTheGuideChannel() {
        openSettings()
        click("Appearance", "Themes", "Teal")
        assertEquals("Teal", BrarirenThemeState.selectedThemeName)
        key(KeyEvent.KEYCODE_BACK)
        click("Groups", "Channel names editor", "Prefixes to remove")
        rule.onNode(hasSetTextAction()).performTextInput("Metro")
        click("Save")
        assertEquals("Metro", AppearanceSettingsStore.get(rule.activity).prefixesToRemove)
        repeat(3) { key(KeyEvent.KEYCODE_BACK) } // Groups, Appearance, the menu: the guide again
        rule.waitUntil(10_000) { showing("News") }
        // With the Metro prefix removed, no node shows the full "Metro News" any more.
        assertFalse(showing("Metro News"))
        // Switching the in-memory theme to Dark and then recreating the activity shows that the
        // stored Teal choice is read back at start.
        BrarirenThemeState.applyTheme("Dark")
        rule.activityRule.scenario.recreate()
        rule.waitUntil(30_000) { BrarirenThemeState.selectedThemeName == "Teal" }
    }

    @Test
    fun groupAndChannelChoicesChangeTheGuideColumnsAndTheFontSizeItsText() {
        // Asks the Kids label in the unmerged tree for its text layout; the action fills the list,
        // and the first layout's font size is returned.
        fun textSize() = mutableListOf<TextLayoutResult>().also { layouts ->
            rule.onNode(hasText("Kids"), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        }.first().layoutInput.style.fontSize.value
        var medium = 0f
        // The baseline size is taken before Large is chosen.
        openSettings { medium = textSize() }
        // Large font size first, then the Groups page: alphabetical sorting and two toggles.
        click("Appearance", "Font size", "Large", "Groups", "Group sorting", "Alphabetically", "Show Favourites category", "Show channel names")
        repeat(3) { key(KeyEvent.KEYCODE_BACK) } // Groups, Appearance, the menu: the guide again
        // The stand-in's Metro News airs Headlines for the first half of each hour, then Evening Report.
        val current = if (Calendar.getInstance().get(Calendar.MINUTE) < 30) "Headlines" else "Evening Report"
        // Waiting for the current programme as a focusable row shows the guide has redrawn with
        // programme rows.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(current, substring = true) and isFocusable()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(textSize() > medium)
        assertFalse(showing("Favourites"))
        // Sorting the group names by their top edge gives their on-screen order, which must be
        // alphabetical.
        assertEquals(listOf("Kids", "News", "Sports"), listOf("News", "Sports", "Kids").sortedBy(::top))
        assertFalse(listed("Metro News")) // the rows keep their programmes, not their names
    }

    @Test
    fun thePreviewCutsToTheNextChannelOrFadesIntoItWithAnimatedPreviewTransition() {
        fun drawn(name: String) = rule.onAllNodesWithText(name).fetchSemanticsNodes().size - 1 // less its row
        // Focuses Metro News and lets one second pass, freezes the clock, moves down one row, and
        // then steps two frames so that only the start of the change is drawn.
        fun moveFromMetroNews() {
            rule.onNode(hasText("Metro News") and isFocusable()).requestFocus()
            rule.mainClock.advanceTimeBy(1_000)
            // The clock stays manual from here on, so callers must turn autoAdvance back on before
            // relying on time passing.
            rule.mainClock.autoAdvance = false
            key(KeyEvent.KEYCODE_DPAD_DOWN)
            rule.mainClock.advanceTimeByFrame()
            rule.mainClock.advanceTimeByFrame()
        }
        openSettings {
            moveFromMetroNews()
            assertEquals(0 to 1, drawn("Metro News") to drawn("World Report HD")) // cut at once
            // Turned back on before the settings clicks, which need the clock to run.
            rule.mainClock.autoAdvance = true
        }
        click("Appearance", "Groups", "Animated preview transition")
        repeat(3) { key(KeyEvent.KEYCODE_BACK) }
        moveFromMetroNews()
        assertEquals(1 to 1, drawn("Metro News") to drawn("World Report HD")) // both while they fade
        // One second of manual time finishes the fade, leaving only World Report HD drawn.
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(0 to 1, drawn("Metro News") to drawn("World Report HD"))
    }

    @Test
    fun thePlayerClockShowsAndThePanelsTimeoutHidesTheInfoOverlayAfterItsTime() {
        openSettings()
        // Sets a 10-second panels timeout, then turns on the player clock.
        click("Appearance", "Player", "Panels timeout (s)", "10", "Player clock", "Clock")
        repeat(4) { key(KeyEvent.KEYCODE_BACK) } // Player clock, Player, Appearance, the menu
        repeat(2) { rule.onNode(hasText("Metro News") and isFocusable()).performClick() } // preview, then full screen
        // 101 is Metro News's channel number, shown by the info overlay.
        rule.waitUntil(5_000) { showing("101") }
        // Still shown at 9 seconds and gone at 10.5 seconds, which brackets the 10-second timeout.
        rule.mainClock.advanceTimeBy(9_000)
        assertTrue(showing("101"))
        rule.mainClock.advanceTimeBy(1_500)
        assertFalse(showing("101"))
        // Any node with a text entry in the form of two digits, a colon and two digits counts as
        // the clock.
        val clock = SemanticsMatcher("a clock") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it.text) } }
        assertTrue(rule.onAllNodes(clock).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun playbackChoicesAreStoredAndTheNextPlayerIsBuiltWithTheirBufferAndDecoderOrder() {
        // Registers two AVC decoders: a hardware-accelerated vendor decoder first, then a
        // software-only one.
        for ((name, software) in listOf("c2.vendor.avc.decoder" to false, "c2.android.avc.decoder" to true)) {
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = 1; level = 1 })).setColorFormats(intArrayOf(21)).build())
                    .build()
            )
        }
        // MediaCodecUtil caches decoder lists, so the cache is cleared after adding codecs.
        MediaCodecUtil.clearDecoderInfoCache()
        openSettings()
        click("Playback", "Buffer size", "Large", "Video decoder", "Software")
        assertTrue(showing("Large"))
        val settings = PlaybackSettingsStore.get(rule.activity)
        // Equal to a PlaybackSettings with only these two fields set and every other field left at
        // its default.
        assertEquals(PlaybackSettings(bufferSize = "Large", videoDecoder = "Software"), settings)
        rule.runOnUiThread {
            val player = buildBrarirenPlayer(rule.activity, settings)
            fun field(owner: Any, type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
            // Reads the private internalPlayer and then its loadControl; the field names must
            // match the media3 classes in use.
            val loadControl = field(field(player, player.javaClass, "internalPlayer"), Class.forName("androidx.media3.exoplayer.ExoPlayerImplInternal"), "loadControl")
            // Large gives a maximum buffer of 120 seconds, which is 120,000,000 µs.
            assertEquals(120_000_000L, field(loadControl, DefaultLoadControl::class.java, "maxBufferUs"))
            val video = (0 until player.rendererCount).first { player.getRendererType(it) == androidx.media3.common.C.TRACK_TYPE_VIDEO }
            val selector = field(player.getRenderer(video), MediaCodecRenderer::class.java, "mediaCodecSelector") as MediaCodecSelector
            // The Software choice puts the software-only decoder ahead of the vendor one, the
            // reverse of the order in which they were registered.
            assertEquals(listOf("c2.android.avc.decoder", "c2.vendor.avc.decoder"), selector.getDecoderInfos("video/avc", false, false).map { it.name })
            player.release()
        }
    }

    @Test
    fun remoteKeysAreListedSearchHistoryIsSwitchedAndClearedAndOneHistoryKindIsCleared() {
        // Seeds history before launch: one search, recent movie id 7 and recent series id 9.
        OtherSettingsStore.recordSearch(RuntimeEnvironment.getApplication(), "news")
        runBlocking {
            PlaylistSettings.recordRecentMovieId(RuntimeEnvironment.getApplication(), 7)
            PlaylistSettings.recordRecentSeriesId(RuntimeEnvironment.getApplication(), 9)
        }
        openSettings()
        click("Remote control", "Player buttons")
        assertTrue(showing("Show info panel and control panel"))
        repeat(2) { key(KeyEvent.KEYCODE_BACK) }
        click("Other")
        key(KeyEvent.KEYCODE_DPAD_CENTER) // Search (also a rail label)
        click("Search history", "Clear search history")
        // The Search history toggle is now off and the stored history is empty.
        assertFalse(OtherSettingsStore.get(rule.activity).showSearchHistory)
        assertEquals(emptyList<String>(), OtherSettingsStore.getSearchHistory(rule.activity))
        repeat(2) { key(KeyEvent.KEYCODE_BACK) }
        click("History", "Clear Movies history")
        rule.waitUntil(10_000) { showing("Movies history cleared.") }
        assertEquals(emptyList<Int>(), runBlocking { PlaylistSettings.getRecentMovieIds(rule.activity) })
        // Only the movie history is cleared; series id 9 remains.
        assertEquals(listOf(9), runBlocking { PlaylistSettings.getRecentSeriesIds(rule.activity) })
    }
}
