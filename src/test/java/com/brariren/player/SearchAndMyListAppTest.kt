/*
 * Drives MainActivity through Compose semantics on a 1280x720 landscape Robolectric screen, with
 * each test starting from the Add playlist form. Every test connects to a local ProviderStub
 * through the same form, opens a rail section, and then searches, saves and removes titles in My
 * List, or restricts a category behind a PIN. The helpers poll the semantics tree for text or
 * poster content descriptions instead of sleeping. OtherSettingsStore, MovieMyListStore and
 * SeriesMyListStore are read directly to confirm what each UI action stored. The @After hook
 * closes the stub and resets the parental session and the playlist DataStore.
 */
package com.brariren.player

import ProviderStub
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import com.brariren.player.agent.AgentRestrictionPinStore
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search and My List through MainActivity, with the provider stand-in (stubs/ProviderStub.java). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SearchAndMyListAppTest {
    /**
     * Launches MainActivity for each test; each test waits for the Add playlist screen before
     * doing anything else.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() = runBlocking<Unit> {
        stub.close()
        ParentalControlSession.clear() // a PIN unlocks the process, as a new start would not be
        // Wrapped in runBlocking because DataStore edit is a suspend call.
        rule.activity.playlistDataStore.edit { it.clear() }
    }

    /**
     * Matches substrings, so labels such as "Sports (locked)" or "News • 2 channels" count as
     * showing their parts.
     */
    private fun showing(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 30 seconds; waitUntil throws if the text never appears.
     */
    private fun await(text: String) = rule.waitUntil(30_000) { showing(text) }

    private fun addPlaylistAndOpen(section: String) {
        rule.waitUntil(30_000) { showing("Add playlist") }
        // Fields are found by their label text together with a set-text action, so the labels
        // Server, Username and Password must stay as they are.
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        await("Metro News")
        // onFirst picks the first clickable node with this exact text, because a section name can
        // appear more than once.
        rule.onAllNodes(hasText(section) and hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun search(query: String) {
        // Replaces the whole query, so successive searches do not run together.
        rule.onNode(hasSetTextAction() and hasText("Search channels", substring = true)).performTextReplacement(query)
        rule.waitForIdle()
    }

    @Test
    fun searchFindsAChannelAndAMovieLeavesOutARestrictedGroupAndOpensTheChannelAndTheSeries() {
        // A PIN is saved first so that the restricted group has a PIN to guard it.
        AgentRestrictionPinStore.save(rule.activity, "1234")
        addPlaylistAndOpen("Live TV")
        // A long press on the focusable Sports group opens the menu that offers Restrict Category.
        rule.onNode(hasText("Sports") and isFocusable()).performTouchInput { longClick() }
        await("Restrict Category")
        rule.onNodeWithText("Restrict Category").performClick()
        await("Sports (locked)")
        rule.onAllNodes(hasText("Search") and hasClickAction()).onFirst().performClick()
        // Exactly one non-clickable Search node, the page title, must exist next to the clickable
        // rail entry.
        assertEquals(1, rule.onAllNodes(hasText("Search") and !hasClickAction()).fetchSemanticsNodes().size) // its title, once
        // With Sports restricted, this query is expected to find nothing.
        search("goal")
        await("No results for \"goal\"")
        search("harbor") // a movie, once the catalogs loaded
        await("Harbor Run")
        assertFalse(showing("coroutine")) // a load cancelled by the activation leaves no error behind
        search("report")
        await("World Report HD")
        rule.onAllNodes(hasText("World Report HD", substring = true) and hasClickAction()).onFirst().performClick()
        // Opening the channel result lands in its group, News, whose header shows the channel
        // count.
        await("News • 2 channels")
        // Only queries whose result was opened are recorded, so "goal" and "harbor" are absent.
        assertEquals(listOf("report"), OtherSettingsStore.getSearchHistory(rule.activity))
        // A series result opens the series page of TV Shows.
        rule.onAllNodes(hasText("Search") and hasClickAction()).onFirst().performClick()
        search("lighthouse")
        await("Lighthouse Keepers")
        rule.onAllNodes(hasText("Lighthouse Keepers", substring = true) and hasClickAction()).onFirst().performClick()
        await("1. First Light")
        // The newest query comes first.
        assertEquals(listOf("lighthouse", "report"), OtherSettingsStore.getSearchHistory(rule.activity))
    }

    /**
     * Matched by content description, because poster-only browsing shows no title text.
     */
    private fun poster(name: String) = rule.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends a full Back down and up pair on the UI thread, then waits for idle so the next lookup
     * sees the new screen.
     */
    private fun back() = rule.runOnUiThread {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }.also { rule.waitForIdle() }

    private fun openMyList(category: String) {
        rule.onAllNodes(hasText("My List") and hasClickAction()).onFirst().performClick()
        await("MY LIST")
        // Fails if the My List title is drawn twice, matched without regard to case since it shows
        // as MY LIST.
        assertEquals(1, rule.onAllNodes(hasText("My List", ignoreCase = true) and !hasClickAction()).fetchSemanticsNodes().size) // its title, once
        rule.onAllNodes(hasText(category)).onLast().performClick() // the row of My List, after the rail's
        rule.waitForIdle()
    }

    /** Taps the player's My List control as soon as the player shows it, and leaves the player if it is still open. */
    private fun tapInPlayer(control: String) {
        await(control)
        rule.onNodeWithText(control).performClick()
        rule.waitForIdle()
        // A visible Subtitles control is taken to mean the player is still open.
        if (showing("Subtitles")) back()
        rule.waitUntil(30_000) { !showing("Subtitles") }
    }

    @Test
    fun aMovieSavedFromItsPlayerIsListedInMyListAndMoviesAndOpensFromThereAndRemovingTakesItOut() {
        addPlaylistAndOpen("Movies")
        // Poster-only browsing by default: a poster tap plays the movie.
        rule.waitUntil(30_000) { poster("Iron Orchard") }
        rule.onNode(hasContentDescription("Iron Orchard")).performClick()
        tapInPlayer("Add to My List")
        // The saved set holds only Iron Orchard's id, 502.
        assertEquals(setOf(502), MovieMyListStore.getIds(rule.activity))
        rule.onNode(hasText("My List") and !hasClickAction()).performClick() // Movies' own category
        // The saved-only filter must hide Harbor Run, which was never saved.
        rule.waitUntil(30_000) { poster("Iron Orchard") && !poster("Harbor Run") }
        openMyList("Movies")
        rule.waitUntil(30_000) { poster("Iron Orchard") && !poster("Harbor Run") }
        rule.onNode(hasContentDescription("Iron Orchard")).performClick()
        tapInPlayer("Remove from My List") // its player, with the movie saved
        openMyList("Movies")
        rule.waitUntil(30_000) { showing("My list is empty.") }
        assertTrue(MovieMyListStore.getIds(rule.activity).isEmpty())
    }

    @Test
    fun aSeriesSavedFromItsPageIsListedInMyListsTvShowsAndOpensItAndRemovingTakesItOut() {
        // Opens Search straight from the rail, because the series page is reached through a search
        // result.
        addPlaylistAndOpen("Search")
        search("lighthouse")
        await("Lighthouse Keepers")
        rule.onAllNodes(hasText("Lighthouse Keepers", substring = true) and hasClickAction()).onFirst().performClick()
        await("1. First Light")
        rule.onNodeWithText("Add to My List").performClick()
        // Once the series is saved, the page's button changes to Remove from My List.
        await("Remove from My List")
        back()
        openMyList("TV Shows")
        // Office Plants, a series that was not saved, must not be listed.
        rule.waitUntil(30_000) { poster("Lighthouse Keepers") && !poster("Office Plants") }
        rule.onNode(hasContentDescription("Lighthouse Keepers")).performClick()
        await("1. First Light")
        rule.onNodeWithText("Remove from My List").performClick()
        await("Add to My List")
        back()
        openMyList("TV Shows")
        rule.waitUntil(30_000) { showing("My list is empty.") }
        assertTrue(SeriesMyListStore.getIds(rule.activity).isEmpty())
    }

    @Test
    fun aRestrictedMovieCategoryAsksForThePinRefusesAWrongOneAndShowsItsPostersAfterTheRightOne() {
        AgentRestrictionPinStore.save(rule.activity, "1234")
        addPlaylistAndOpen("Movies")
        rule.waitUntil(30_000) { poster("The Borrowed Tuba") }
        rule.onNode(hasText("Comedy Movies")).performTouchInput { longClick() }
        await("Restrict Category")
        rule.onNodeWithText("Restrict Category").performClick()
        // The lock glyph marks the category as restricted.
        await("🔒")
        rule.onNode(hasText("Comedy Movies")).performClick()
        await("Enter PIN to unlock Comedy Movies")
        // The PIN dialog's field is the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        rule.onNodeWithText("OK").performClick()
        await("Incorrect PIN")
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("OK").performClick()
        // After the right PIN the category's posters appear, and Harbor Run, which belongs to
        // another category, does not.
        rule.waitUntil(30_000) { poster("The Borrowed Tuba") && !poster("Harbor Run") }
    }
}
