/*
 * Renders TvShowsScreen and SeriesDetailScreen inside a bare ComponentActivity, with data loaded
 * from a ProviderStub through XtreamApi before composing. Each test sets the content directly, and
 * the empty compose rule finds whatever the activity shows. The tests cover filtering by category,
 * a PIN gate on restricted categories, season and episode order on the series page, and the focus
 * landing on the episode that ResumeSeriesSelection picks.
 */
package com.brariren.player

import ProviderStub
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brariren.player.agent.AgentRestrictionPinStore
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV-show browse screen and the series page, on the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class TvShowsScreenTest {
    /**
     * An empty rule launches nothing; it attaches to the content that the tests set on activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))
    /**
     * Points at the stub's port with the demo login, so every XtreamApi call reads
     * stubs/provider-data.
     */
    private val session = XtreamSession("http://127.0.0.1:${stub.port()}", "demo", "secret")
    /**
     * Created and set up with the test instance, so each test gets its own activity; stop tears it
     * down.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    /**
     * Destroys the activity and drains the main looper before closing the stub, so no pending work
     * reaches a closed server.
     */
    @After
    fun stop() {
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        stub.close()
    }

    /**
     * Categories and catalog are fetched synchronously and getOrThrow fails the test on a request
     * error. catalogReady is true, so the screen works from the given list.
     */
    private fun shows(restricted: List<String> = emptyList()) {
        val categories = runBlocking { XtreamApi.getSeriesCategories(session).getOrThrow() }
        val catalog = runBlocking { XtreamApi.getSeries(session).getOrThrow() }
        activity.get().setContent {
            TvShowsScreen(session, categories, catalogSeries = catalog, catalogReady = true, restrictedCategoryNames = restricted)
        }
    }

    /**
     * Exact-text check that returns false instead of failing when nothing matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 s because the screen fills in asynchronously.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    @Test
    fun categoriesFromTheProviderAndTheSeriesOfTheChosenOne() {
        shows()
        waitFor("Comedy Series")
        listOf("Continue Watching", "All TV Shows", "Drama Series", "Lighthouse Keepers", "Office Plants")
            .forEach { assertEquals(it, true, shown(it)) }
        rule.onNodeWithText("Comedy Series").performClick()
        // Choosing Comedy Series filters the list, so Lighthouse Keepers disappears while Office
        // Plants stays.
        rule.waitUntil(10_000) { !shown("Lighthouse Keepers") }
        assertEquals(true, shown("Office Plants"))
    }

    @Test
    fun aRestrictedCategoryStaysLockedUntilTheRightPin() {
        // The PIN the unlock dialog checks against.
        AgentRestrictionPinStore.save(context, "4321")
        shows(restricted = listOf("Drama Series"))
        waitFor("Drama Series")
        rule.onNodeWithText("Drama Series").performClick()
        waitFor("Enter PIN to unlock Drama Series")
        rule.onNode(hasSetTextAction()).performTextReplacement("1111")
        rule.onNodeWithText("OK").performClick()
        // A wrong PIN keeps the previous listing, which still shows Office Plants.
        waitFor("Incorrect PIN")
        assertEquals(true, shown("Office Plants"))
        rule.onNode(hasSetTextAction()).performTextReplacement("4321")
        rule.onNodeWithText("OK").performClick()
        // With the right PIN the category opens: Office Plants leaves and Lighthouse Keepers
        // shows.
        rule.waitUntil(10_000) { !shown("Office Plants") }
        assertEquals(true, shown("Lighthouse Keepers"))
    }

    private fun seriesPage(initialSeason: Int? = null, initialEpisode: Int? = null): XtreamSeries {
        // Asks for the series with "20"; single() fails unless exactly one series comes back.
        val series = runBlocking { XtreamApi.getSeries(session, "20").getOrThrow() }.single()
        activity.get().setContent { SeriesDetailScreen(session, series, initialSeason, initialEpisode) }
        // "Season 2" shows that the episodes have loaded.
        waitFor("Season 2")
        return series
    }

    /** The texts of the page in drawing order. */
    private fun texts(node: SemanticsNode = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test
    fun theSeriesPageListsSeasonsAndEpisodesInOrder() {
        seriesPage()
        assertEquals(
            listOf("Season 1", "1. First Light", "2. Fog Bell", "Season 2", "1. Relief"),
            texts().filter { it.startsWith("Season") || it.matches(Regex("\\d\\. .*")) }
        )
    }

    @Test
    fun theResumeSelectionOpensTheLastWatchedEpisode() {
        val series = runBlocking { XtreamApi.getSeries(session, "20").getOrThrow() }.single()
        // State holders that ResumeSeriesSelection fills in; they start empty so the assertion
        // shows it set them.
        val season = mutableStateOf<Int?>(null)
        val episode = mutableStateOf<Int?>(null)
        val selected = mutableStateOf<XtreamSeries?>(null)
        runBlocking {
            // Progress is saved for S1E2 and then S2E1; the selection is expected to pick S2E1,
            // the one saved last.
            PlaylistSettings.saveEpisodeProgress(context, series.seriesId, 1, 2, 600_000L, 2_820_000L)
            PlaylistSettings.saveEpisodeProgress(context, series.seriesId, 2, 1, 300_000L, 3_000_000L)
            // The object is built and then invoked, writing the chosen season, episode and series
            // into the state holders.
            ResumeSeriesSelection(false, context, series, mutableStateOf(emptyList()), season, episode, selected)()
        }
        assertEquals(Triple(2, 1, series), Triple(season.value, episode.value, selected.value))
        seriesPage(season.value, episode.value)
        // Focus moves once the page has composed, so the test waits for a focused node before
        // checking it.
        rule.waitUntil(10_000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // The focused item must contain the S2E1 row, "1. Relief".
        rule.onNode(isFocused()).assert(hasAnyDescendant(hasText("1. Relief")))
    }
}
