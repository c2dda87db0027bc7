package com.brariren.player

import ProviderStub
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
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
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))

    @After
    fun stop() = runBlocking<Unit> {
        stub.close()
        rule.activity.playlistDataStore.edit { it.clear() }
    }

    private fun showing(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = rule.waitUntil(10_000) { showing(text) }

    private fun addPlaylistAndOpen(section: String) {
        rule.waitUntil(10_000) { showing("Add playlist") }
        rule.onNode(hasSetTextAction() and hasText("Server")).performTextInput("http://127.0.0.1:${stub.port()}")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Connect").performClick()
        await("Metro News")
        rule.onAllNodes(hasText(section) and hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun search(query: String) {
        rule.onNode(hasSetTextAction() and hasText("Search channels", substring = true)).performTextReplacement(query)
        rule.waitForIdle()
    }

    @Test
    fun searchFindsAChannelAndAMovieLeavesOutARestrictedGroupAndOpensTheChannelInTheGuide() {
        AgentRestrictionPinStore.save(rule.activity, "1234")
        addPlaylistAndOpen("Live TV")
        rule.onNode(hasText("Sports") and isFocusable()).performTouchInput { longClick() }
        await("Restrict Category")
        rule.onNodeWithText("Restrict Category").performClick()
        await("Sports (locked)")
        rule.onAllNodes(hasText("Search") and hasClickAction()).onFirst().performClick()
        search("goal")
        await("No results for \"goal\"")
        search("harbor") // a movie, once the catalogs loaded
        await("Harbor Run")
        search("report")
        await("World Report HD")
        rule.onAllNodes(hasText("World Report HD", substring = true) and hasClickAction()).onFirst().performClick()
        await("News • 2 channels")
        assertEquals(listOf("report"), OtherSettingsStore.getSearchHistory(rule.activity))
    }

    @Test
    fun myListShowsASavedMovieAndOpensItsPlayer() {
        val session = XtreamSession("http://127.0.0.1:${stub.port()}", "demo", "secret")
        val movie = runBlocking { XtreamApi.getMovies(session).getOrThrow() }.first { it.streamId == 501 }
        MovieMyListStore.setSaved(rule.activity, movie, true)
        addPlaylistAndOpen("My List")
        // Poster-only browsing by default: the saved movie shows as its poster, and a tap plays it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Harbor Run")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.onAllNodes(hasContentDescription("Iron Orchard")).fetchSemanticsNodes().isEmpty())
        rule.onNode(hasContentDescription("Harbor Run")).performClick()
        await("Harbor Run") // the player's title
    }
}
