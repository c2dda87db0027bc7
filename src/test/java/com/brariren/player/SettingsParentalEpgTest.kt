/*
 * Covers MainActivity's Parental control, EPG and About settings on a 1280x720 landscape screen.
 * Before the compose rule launches the activity, the RuleChain clears the playlist DataStore and
 * the parental session, calls FixedHostStandIn.ensureStarted, and turns automatic updates off.
 * Each test therefore starts on Add playlist with no unlock left from an earlier test. Every test
 * first connects to a local ProviderStub, then opens the menu with the Menu key. It moves between
 * pages with click, which can wait for a given text, and with Back key presses.
 */
package com.brariren.player

import ProviderStub
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Parental control, EPG and About settings through MainActivity, with the provider and fixed-host stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SettingsParentalEpgTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking<Unit> {
            val app = RuntimeEnvironment.getApplication()
            app.playlistDataStore.edit { it.clear() }
            ParentalControlSession.clear()
            FixedHostStandIn.ensureStarted()
            // Off at start, so no update offer appears at launch; the About test turns it on
            // itself.
            AppUpdateSettingsStore.setAutomaticUpdates(app, false)
        }
    }).around(rule)
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() = stub.close()

    /**
     * Matches substrings, so a wait can use part of a longer message.
     */
    private fun showing(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun key(code: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    /**
     * wait names text that must appear within 20 seconds after the click; scroll brings an
     * off-screen item into view first.
     */
    private fun click(text: String, wait: String? = null, scroll: Boolean = false) {
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        rule.waitForIdle()
        if (wait != null) rule.waitUntil(20_000) { showing(wait) }
    }

    /**
     * Replaces whatever the field holds, so the confirm field can be typed into again.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun addStandInPlaylist() {
        rule.waitUntil(30_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        click("Connect", wait = "Metro News")
    }

    @Test
    fun aNewPinGuardsTheSettingsAWrongPinIsRefusedAndTheRightOneUnlocksForThePolicysTime() {
        addStandInPlaylist()
        key(KeyEvent.KEYCODE_MENU)
        click("Parental control", wait = "Set PIN")
        click("Set PIN", wait = "Confirm PIN")
        type("New PIN", "1234")
        type("Confirm PIN", "1243")
        // 1243 differs from 1234, so saving is refused.
        click("Save PIN", wait = "The PINs do not match.")
        type("Confirm PIN", "1234")
        // Change PIN replaces Set PIN once a PIN has been stored.
        click("Save PIN", wait = "Change PIN")
        assertTrue(ParentalControlStore.get(rule.activity).enabled)
        repeat(2) { key(KeyEvent.KEYCODE_BACK) }
        // Two Back presses leave the settings, and the General page is gone.
        assertFalse(showing("General"))

        key(KeyEvent.KEYCODE_MENU)
        // With a PIN set, Menu asks for it before showing the settings.
        rule.waitUntil(5_000) { showing("Enter PIN") }
        assertFalse(showing("General"))
        type("PIN", "0000")
        click("OK", wait = "Incorrect PIN")
        assertFalse(showing("General"))
        type("PIN", "1234")
        click("OK", wait = "General")
        assertFalse(showing("Enter PIN"))
        // Five minutes by default: closing and opening again asks no more.
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_MENU)
        assertTrue(showing("General"))
        assertFalse(showing("Enter PIN"))
    }

    @Test
    fun anAddedXmlTvSourceUpdatesTheGuideAndClearingEmptiesIt() {
        addStandInPlaylist()
        // Goal TV has no provider EPG; the stand-in's XMLTV lists it as "Goal TV HD".
        val goalNow = if (Calendar.getInstance().get(Calendar.MINUTE) < 30) "Goal Rush" else "Transfer Talk"
        // Before the source is added, Goal TV's current programme must not show.
        assertFalse(showing(goalNow))
        key(KeyEvent.KEYCODE_MENU)
        click("EPG", wait = "EPG sources")
        click("EPG sources", wait = "Add source")
        click("Add source", wait = "XMLTV URL")
        val url = "http://127.0.0.1:${stub.port()}/epg/guide.xml"
        type("XMLTV URL", url)
        click("Save source", wait = url)
        // The stored source list holds only this URL.
        assertEquals(listOf(url), EpgSettingsStore.externalXmlTvSources(rule.activity))
        key(KeyEvent.KEYCODE_BACK)
        // Downloads and matches the source, waiting for the message that ends in "programs saved".
        click("Update EPG now", wait = "programs saved")
        repeat(2) { key(KeyEvent.KEYCODE_BACK) }
        // Back in the guide, Goal TV's current programme now shows.
        rule.waitUntil(20_000) { showing(goalNow) }

        key(KeyEvent.KEYCODE_MENU)
        click("EPG", wait = "Clear EPG")
        click("Clear EPG", wait = "EPG cleared")
        repeat(2) { key(KeyEvent.KEYCODE_BACK) }
        rule.waitUntil(5_000) { showing("Metro News") }
        // Waits for idle so the guide can redraw after the clear before the programme's absence is
        // checked.
        rule.waitForIdle()
        assertFalse(showing(goalNow))
    }

    @Test
    fun aboutChecksTheStandInManifestOffersTheUpdateAtStartAndPostponesOneVersion() {
        addStandInPlaylist()
        key(KeyEvent.KEYCODE_MENU)
        click("About", wait = "Check for updates", scroll = true)
        // The installed version reads as 1.0 (1).
        assertTrue(showing("1.0 (1)"))
        click("Check for updates", wait = "Version 1.1 is available.")
        // Update now first asks for the install-unknown-apps permission, until
        // setCanRequestPackageInstalls(true) grants it.
        click("Update now", wait = "Allow brariRen to install unknown apps")
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        click("Update now")
        rule.waitUntil(10_000) { shadowOf(rule.activity.application).peekNextStartedActivity() != null }
        // The started activity carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(rule.activity.application).nextStartedActivity.type)

        // Automatic updates on: the next start offers the release; Later postpones this version only.
        click("Automatic updates")
        // Recreating the activity acts as the next start, which offers the release now that
        // automatic updates are on.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(20_000) { showing("Version 1.1 is available.") }
        click("Later", wait = "Metro News")
        assertFalse(showing("Version 1.1 is available."))
        val offered = AppUpdateSettingsStore.cachedAvailableUpdate(rule.activity)!!
        // Later postpones only the offered version: the same offer no longer prompts, but a copy
        // with versionCode 3 does.
        assertFalse(AppUpdateSettingsStore.shouldPromptForUpdate(rule.activity, offered))
        assertTrue(AppUpdateSettingsStore.shouldPromptForUpdate(rule.activity, offered.copy(versionCode = 3)))

        // The same version installed: up to date.
        shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo(rule.activity.packageName).longVersionCode = 2
        key(KeyEvent.KEYCODE_MENU)
        click("About", wait = "Check for updates", scroll = true)
        click("Check for updates", wait = "You have the latest version.")
    }
}
