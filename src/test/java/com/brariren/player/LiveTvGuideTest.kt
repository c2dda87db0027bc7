/*
 * Drives the Live TV guide in MainActivity against a ProviderStub server. Each test logs in
 * through openLiveTv, then acts on focusable rows by clicks and by long-press menus. It checks
 * which rows are listed, their order, which row holds the focus, and how restricted groups behave.
 * Settings that the guide reads are saved through their stores before the login or before the
 * activity is recreated, and the playlist DataStore is cleared after each test.
 */
package com.brariren.player

import ProviderStub
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.brariren.player.agent.AgentRestrictionPinStore
import java.nio.file.Paths
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import androidx.datastore.preferences.core.edit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Live TV guide through MainActivity, with the provider stand-in (stubs/ProviderStub.java). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class LiveTvGuideTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() = runBlocking<Unit> {
        stub.close()
        rule.activity.playlistDataStore.edit { it.clear() }
    }

    private fun showing(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Unlike showing, only focusable rows count here, so a channel's name in some other text does
     * not make it listed.
     */
    private fun listed(text: String) = rule.onAllNodes(hasText(text, substring = true) and isFocusable()).fetchSemanticsNodes().isNotEmpty()

    private fun row(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNode(hasText(text, substring) and isFocusable())

    /**
     * The wait ends once the first channel row, Metro News, has loaded from the stub.
     */
    private fun openLiveTv() {
        rule.waitUntil(10_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(10_000) { showing("Metro News", substring = true) }
    }

    /**
     * The long press opens the row's menu; the wait makes sure the action is on screen before it
     * is clicked.
     */
    private fun longPress(text: String, action: String, substring: Boolean = false) {
        row(text, substring).performTouchInput { longClick() }
        rule.waitUntil(5_000) { showing(action) }
        rule.onNodeWithText(action).performClick()
        rule.waitForIdle()
    }

    @Test
    fun groupsAndChannelsComeFromTheProviderWithTheCurrentProgramme() {
        openLiveTv()
        listOf("Favourites", "Recently Watched", "All channels", "News", "Sports", "Kids", "Goal TV", "Cartoon Bay").forEach {
            assertTrue(it, showing(it))
        }
        // The stand-in's Metro News airs Headlines for the first half of each hour, then Evening Report.
        val current = if (Calendar.getInstance().get(Calendar.MINUTE) < 30) "Headlines" else "Evening Report"
        // The minute is read when the test runs, and the wait allows up to 10 s for the guide to
        // show that programme.
        rule.waitUntil(10_000) { showing(current, substring = true) }
        // With the guide 60 minutes late, the programme of the past hour is the one on now.
        EpgSettingsStore.setTimeOffsetMinutes(rule.activity, 60)
        // Recreating the activity builds the guide again, so the new offset is read.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { showing("Market Watch", substring = true) }
        row("Kids").performClick()
        // Choosing Kids leaves only that group's rows, so Metro News goes and Cartoon Bay stays.
        rule.waitUntil(5_000) { !listed("Metro News") }
        assertTrue(listed("Cartoon Bay"))
    }

    @Test
    fun favouritesAndRecentsKeepTheirOrder() {
        AppearanceSettingsStore.save(rule.activity, AppearanceSettings(playerRecentDelaySec = 0)) // a preview counts at once
        openLiveTv()
        row("Goal TV").performClick()
        // Previews Goal TV, then Metro News, so Recently Watched lists Metro News first.
        // Favourites keep the order they were added in: Cartoon Bay, then World Report HD.
        row("Metro News").performClick()
        longPress("Cartoon Bay", "Add to Favourites")
        longPress("World Report HD", "Add to Favourites", substring = true)
        row("Recently Watched").performClick()
        rule.waitUntil(5_000) { !listed("Cartoon Bay") }
        assertEquals(listOf("Metro News", "Goal TV"), channelRowOrder("Metro News", "Goal TV"))
        row("Favourites").performClick()
        rule.waitUntil(5_000) { !listed("Metro News") }
        assertEquals(listOf("Cartoon Bay", "World Report HD"), channelRowOrder("World Report HD", "Cartoon Bay"))
    }

    /**
     * Sorts the names by the top edge of their rows, so the result does not depend on the order
     * the names are passed in.
     */
    private fun channelRowOrder(vararg names: String): List<String> =
        names.sortedBy { row(it, substring = true).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun hidingAChannelRemovesItAndFocusesItsNeighbour() {
        openLiveTv()
        longPress("Metro News", "Hide Channel")
        rule.waitUntil(5_000) { !listed("Metro News") }
        // After Metro News is hidden, the focus moves to the row that followed it, World Report
        // HD.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("World Report HD", substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun hidingACategoryRemovesItFromTheGroups() {
        openLiveTv()
        longPress("News", "Hide Category")
        // An exact match, so "Metro News" does not count as "News".
        rule.waitUntil(5_000) { !showing("News") }
        assertTrue(showing("Sports"))
    }

    @Test
    fun restrictedGroupStaysClosedUntilTheRightPin() {
        // The PIN is saved before the login, so the restriction prompt checks against 1234.
        AgentRestrictionPinStore.save(rule.activity, "1234")
        openLiveTv()
        longPress("Sports", "Restrict Category")
        rule.waitUntil(5_000) { showing("Sports (locked)") }
        row("Sports (locked)").performClick()
        rule.waitUntil(5_000) { showing("Enter PIN to unlock Sports") }
        // While the group is locked, its channel Arena Sports is not listed.
        assertFalse(listed("Arena Sports"))
        val pin = rule.onNode(hasSetTextAction() and hasText("PIN"))
        pin.performTextInput("9999")
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(5_000) { showing("Incorrect PIN") }
        // Replacing the text, rather than adding to it, leaves only the four digits 1234 in the
        // field.
        pin.performTextReplacement("1234")
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(5_000) { listed("Arena Sports") }
    }
}
