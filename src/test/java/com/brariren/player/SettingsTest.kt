/*
 * Drives the settings menu of MainActivity with key presses and clicks, against a ProviderStub
 * serving stubs/provider-data, and checks both the screen and the stored preferences. Each test
 * first adds the "Panel" Xtream playlist through the add form, then opens pages with the MENU key
 * and clicks rows. The helpers key, click and open wait for idle after every step, so the next
 * lookup sees the settled tree. Store reads go through PlaylistSettings and the other stores with
 * runBlocking.
 */
package com.brariren.player

import ProviderStub
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import java.nio.file.Paths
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

/** The settings menu, General, Playlists and Manage categories pages through MainActivity, with the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsTest {
    /**
     * Not a rule by itself: it only runs as the inner link of chain, so the activity launches
     * after the store is cleared.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The outer ExternalResource empties playlistDataStore before the activity starts, so every
     * test opens on the empty "Add playlist" form that addStandInPlaylist expects. Clearing after
     * launch would let MainActivity read a previous test's playlists.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking<Unit> { RuntimeEnvironment.getApplication().playlistDataStore.edit { it.clear() } }
    }).around(rule)
    /**
     * Built with 0 and the data directory; tests read the server's port back through port() to
     * build playlist addresses.
     */
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    /**
     * Closes the provider server after each test so the next instance can start its own.
     */
    @After
    fun stop() = stub.close()

    /**
     * Counts matching nodes instead of asserting, so a missing text gives false rather than a
     * failure; the text must match exactly.
     */
    private fun showing(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends a full press, down then up, on the UI thread the way a remote would, then waits for
     * recomposition before returning.
     */
    private fun key(code: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    /**
     * Takes the last node with the text, so when a label appears twice (for example a title and a
     * row), the one later in the tree is clicked.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick().also { rule.waitForIdle() }

    /**
     * MENU opens the settings, then each row is clicked in turn, one page deeper per row.
     */
    private fun open(vararg rows: String) {
        key(KeyEvent.KEYCODE_MENU)
        rows.forEach { click(it) }
    }

    private fun stored() = runBlocking { PlaylistSettings.getStoredPlaylists(rule.activity) }
    private fun activeId() = runBlocking { PlaylistSettings.getActivePlaylistId(rule.activity) }

    /**
     * Only works on a fresh store, where the add form is shown. Fills the four fields with the
     * provider's address and the demo login, and returns once "Exit" shows that the main screen is
     * up.
     */
    private fun addStandInPlaylist() {
        rule.waitUntil(30_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Panel")
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(30_000) { showing("Exit") }
    }

    @Test
    fun theMenuKeyOpensTheSettingsTheDpadOpensAPageAndBackWalksUpThenCloses() {
        addStandInPlaylist()
        key(KeyEvent.KEYCODE_MENU)
        rule.onNodeWithText("General").assertExists()
        key(KeyEvent.KEYCODE_DPAD_DOWN) // General -> Playlists
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The page replaces the menu, so the General row disappears once Playlists opens.
        rule.waitUntil(5_000) { !showing("General") }
        assertTrue(showing("Playlists"))
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(showing("General"))
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(showing("General"))
        assertTrue(showing("All channels • 5 channels"))
    }

    @Test
    fun disablingOrDeletingTheActivePlaylistActivatesTheNextAndARenameAndNewParametersApply() {
        addStandInPlaylist()
        // Same host and login as the Xtream playlist, so the M3U playlist reads the same provider
        // data.
        val m3uUrl = "http://127.0.0.1:${stub.port()}/get.php?username=demo&password=secret"
        open("Playlists", "Add playlist", "M3U URL")
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Local M3U")
        rule.onNode(hasSetTextAction() and hasText("Playlist URL")).performTextInput(m3uUrl)
        click("Connect")
        rule.waitUntil(30_000) { showing("Update playlists") } // back on the playlists page
        // Each shows its real counts from the start: the M3U one its channels alone.
        listOf("Xtream • 5 channels • 3 movies • 2 TV shows • Expires", "M3U • 5 channels • Active").forEach { counts ->
            rule.waitUntil(30_000) { rule.onAllNodes(hasText(counts, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        // Both playlists are looked up by name because their ids come from the store.
        val (panel, m3u) = stored().let { list -> list.first { it.name == "Panel" } to list.first { it.name == "Local M3U" } }
        // The playlist added last becomes the active one.
        assertEquals(m3u.id, activeId())
        click("Local M3U")
        click("Enabled") // the active playlist hands over to the next enabled one
        rule.waitUntil(30_000) { showing("Playlist disabled") }
        // Disabling the active M3U playlist moves the active id to Panel, the only other enabled
        // playlist.
        assertEquals(panel.id, activeId())
        click("Enabled")
        // Waits until the store shows both playlists enabled again before leaving the page.
        rule.waitUntil(10_000) { stored().all { it.enabled } }
        key(KeyEvent.KEYCODE_BACK)
        click("Panel")
        click("Delete") // the active one: the next enabled playlist takes over
        rule.waitUntil(30_000) { showing("Playlist deleted. Active playlist: Local M3U") && showing("Update playlists") }
        // Only the M3U playlist remains, and it is active.
        assertEquals(listOf(m3u.id), stored().map { it.id })
        assertEquals(m3u.id, activeId())
        click("Local M3U")
        click("Rename")
        // The rename field opens prefilled with the current name, so it is found by that text.
        rule.onNode(hasSetTextAction() and hasText("Local M3U")).performTextReplacement("Home list")
        click("Save")
        rule.waitUntil(10_000) { showing("Playlist renamed to Home list.") }
        assertEquals("Home list", stored().single().name)
        // New parameters are tried at once: a wrong password shows the provider's refusal.
        click("Parameters")
        // The parameters field holds the current URL; swapping the password makes the provider
        // answer 403, which the page reports.
        rule.onNode(hasSetTextAction() and hasText(m3uUrl)).performTextReplacement(m3uUrl.replace("secret", "wrong"))
        click("Save")
        rule.waitUntil(30_000) { showing("Playlist request failed. HTTP 403") }
        // Two BACK presses close the error and the playlist's page.
        repeat(2) { key(KeyEvent.KEYCODE_BACK) }
        assertTrue(showing("Home list")) // on the playlists page
    }

    @Test
    fun theStartupCategoryIsUsedOnTheNextStartAndTheBootSwitchIsStored() {
        addStandInPlaylist()
        open("General", "Start on boot", "Startup category", "Movies")
        assertTrue(BootStartupSettingsStore.isEnabled(rule.activity))
        assertEquals(DefaultStartupCategory.MOVIES, DefaultStartupCategorySettingsStore.get(rule.activity))
        assertTrue(showing("Preferred language")) // the choice went back to General
        // Recreating the activity makes it start again from the stored settings.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(30_000) { showing("Exit") }
        // After the restart the Movies section is the one shown, so its name appears twice.
        assertEquals(2, rule.onAllNodesWithText("Movies").fetchSemanticsNodes().size) // rail item and section title
    }

    @Test
    fun hiddenCategoriesLeaveTheGuideAndAHiddenChannelComesBack() {
        addStandInPlaylist()
        // Captured after the playlist is added, because the hidden-category maps are keyed by this
        // id.
        val id = activeId()
        open("Manage categories", "Hide Live TV categories", "News")
        // Leaves the live category list for the Manage categories page.
        key(KeyEvent.KEYCODE_BACK)
        click("Hide movie categories")
        // The movie categories load asynchronously, so the test waits for them before clicking.
        rule.waitUntil(30_000) { showing("Action Movies") }
        click("Action Movies")
        // Waits for the asynchronous save and compares the whole list, so any extra entry fails
        // the check.
        rule.waitUntil(10_000) { runBlocking { PlaylistSettings.getHiddenMovieCategoriesByPlaylist(rule.activity) }[id] == listOf("Action Movies") }
        assertEquals(listOf("News"), runBlocking { PlaylistSettings.getHiddenLiveCategoriesByPlaylist(rule.activity) }[id])
        // Three BACK presses close the category page, Manage categories and the menu.
        repeat(3) { key(KeyEvent.KEYCODE_BACK) }
        // Hiding News leaves 3 of the 5 channels.
        assertTrue(showing("All channels • 3 channels"))
        // A channel hidden from the guide is shown again from the hidden channels page.
        runBlocking {
            PlaylistSettings.hideLiveChannelKey(rule.activity, "stream:3")
            PlaylistSettings.saveHiddenLiveChannelDetails(rule.activity, id, "stream:3", "Arena Sports", "Sports")
        }
        // Restricts the TV-show category "Drama Series" for the same playlist, so the restricted
        // categories page has one entry.
        RestrictedCategoryStore.setRestricted(rule.activity, RestrictedCategoryKind.TV_SHOWS, id, "Drama Series", true)
        // The guide reads the hidden set again only when the activity restarts.
        rule.activityRule.scenario.recreate()
        // Hiding stream:3 drops the count from 3 to 2.
        rule.waitUntil(30_000) { showing("All channels • 2 channels") }
        assertFalse(showing("Arena Sports"))
        open("Manage categories", "Hidden channels", "Arena Sports")
        // Clicking the only hidden channel unhides it and leaves the page empty.
        rule.waitUntil(10_000) { showing("No hidden channels.") }
        // Three BACK presses leave the hidden channels page, Manage categories and the menu.
        repeat(3) { key(KeyEvent.KEYCODE_BACK) }
        assertTrue(showing("Arena Sports")) // back in the guide
        open("Manage categories", "Restricted categories", "Drama Series") // the restriction is lifted
        rule.waitUntil(10_000) { showing("No restricted categories.") }
        // Passes whether the playlist's entry was removed or left as an empty list.
        assertTrue(RestrictedCategoryStore.getTvShowsByPlaylist(rule.activity)[id].isNullOrEmpty())
    }
}
