/*
 * Exercises MyListScreen and GlobalSearchScreen in a Robolectric activity sized by the
 * w1280dp-h1080dp qualifier, with movie, series and live data loaded through XtreamApi from a
 * ProviderStub on 127.0.0.1. The session is built directly without authenticating. The catalogue
 * and the activity are created as fields, so each test instance fetches and builds them once at
 * construction. show toggles the touchscreen feature and sets the content, while showSearch
 * prepares live items and category-filtered movies and series before composing the search screen.
 * Search history goes through OtherSettingsStore, so the assertions read it back from there.
 */
package com.brariren.player

import ProviderStub
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** My List and the global search, on the real stores and the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1080dp")
class MyListAndSearchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))
    /**
     * Built straight from the stub's port with no authenticate call. The property initialisers run
     * in declaration order, and each one below depends on stub and session already existing.
     */
    private val session = XtreamSession("http://127.0.0.1:${stub.port()}", "demo", "secret")
    private val movies = runBlocking { XtreamApi.getMovies(session).getOrThrow() }
    private val series = runBlocking { XtreamApi.getSeries(session).getOrThrow() }
    /**
     * setup() runs during construction, so the activity is already resumed when a test calls show.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun stop() {
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        stub.close()
    }

    /**
     * touch defaults to false; only the My List test passes true so that it can tap rows.
     */
    private fun show(touch: Boolean = false, content: @Composable () -> Unit) {
        // Without a touchscreen (a TV) focus follows the D-pad; with one, taps choose.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch)
        activity.get().setContent(content = content)
    }

    private fun await(text: String) = rule.waitUntil(10_000) { !absent(text) }

    private fun absent(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    /**
     * Takes the first exact-text match, so callers compare the vertical position of the first
     * occurrence of each text.
     */
    private fun top(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun myListListsSavedMoviesAndSeriesAndForgetsARemovedOne() {
        // Movies 501 and 502 (Harbor Run and Iron Orchard) and series 701 are saved before
        // composing, so the screen starts with them.
        movies.filter { it.streamId in setOf(501, 502) }.forEach { MovieMyListStore.setSaved(context, it, true) }
        SeriesMyListStore.setSaved(context, series.first { it.seriesId == 701 }, true)
        // Compose state flipped on the UI thread to remove and re-add MyListScreen, so that it
        // reads the stores again when it returns.
        val shown = mutableStateOf(true)
        show(touch = true) {
            if (shown.value) {
                MyListScreen(session, catalogMovies = movies, movieCatalogReady = true, catalogSeries = series, seriesCatalogReady = true)
            }
        }
        await("Harbor Run")
        await("Iron Orchard")
        assertTrue(absent("The Borrowed Tuba"))
        // A tap on the TV Shows row: the saved series replaces the movies.
        rule.onAllNodes(hasText("TV Shows")).onFirst().performClick()
        await("Lighthouse Keepers")
        assertTrue(absent("Office Plants") && absent("Iron Orchard"))
        // Removed while the screen was away (as from a movie's page): gone when it comes back.
        rule.runOnUiThread { shown.value = false }
        rule.waitForIdle()
        // This setSaved overload takes only the id, and the change happens while MyListScreen is
        // not composed.
        MovieMyListStore.setSaved(context, 502, false)
        rule.runOnUiThread { shown.value = true }
        await("Harbor Run")
        assertTrue(absent("Iron Orchard"))
    }

    private fun showSearch(history: List<String>, onMovie: (XtreamMovie) -> Unit = {}) {
        // Each live channel becomes a SearchLiveItem. Its number defaults to 0 when null, and its
        // category name comes from the id map, falling back to an empty string when the id is
        // unknown.
        val live = runBlocking {
            val groups = XtreamApi.getLiveCategories(session).getOrThrow().associate { it.id to it.name }
            XtreamApi.getLiveChannels(session).getOrThrow().map { SearchLiveItem(it.number ?: 0, it.name, groups[it.categoryId].orEmpty()) }
        }
        // As the app hands them in: only what lies in a category open to search.
        val restricted = listOf("Comedy Movies")
        // searchableCategoryIds receives the categories and the restricted names, and movies and
        // series are kept only when their categoryId is in the result. Items of Comedy Movies
        // therefore never reach the search screen.
        val movieIds = searchableCategoryIds(runBlocking { XtreamApi.getMovieCategories(session).getOrThrow() }, restricted)
        val seriesIds = searchableCategoryIds(runBlocking { XtreamApi.getSeriesCategories(session).getOrThrow() }, restricted)
        show {
            // Only onSearchCommitted and onMovieSelected have effects: the first writes the query
            // into the history that the tests read back.
            GlobalSearchScreen(
                liveChannels = live, movies = movies.filter { it.categoryId in movieIds },
                series = series.filter { it.categoryId in seriesIds }, moviesAndShowsEnabled = true,
                isCatalogLoading = false, catalogError = null, searchHistory = history,
                onSearchCommitted = { OtherSettingsStore.recordSearch(context, it) },
                onLiveSelected = {}, onMovieSelected = onMovie, onSeriesSelected = {}
            )
        }
        rule.waitForIdle()
    }

    @Test
    fun queryFindsChannelMovieAndSeriesButNothingRestrictedAndPickingOneRecordsIt() {
        var picked: XtreamMovie? = null
        showSearch(emptyList()) { picked = it }
        rule.onNode(hasSetTextAction()).performTextInput("h")
        await("World Report HD")
        await("Harbor Run")
        await("Lighthouse Keepers")
        // The Borrowed Tuba contains an h but is filtered out as a Comedy Movies title, and Metro
        // News contains no h. World Report HD matching the lowercase h shows that matching ignores
        // case.
        assertTrue(absent("The Borrowed Tuba") && absent("Metro News"))
        rule.onAllNodes(hasText("Harbor Run", substring = true)).onFirst().performClick()
        rule.waitForIdle()
        // The click reports movie 501 through onMovieSelected, and the committed query h becomes
        // the only history entry.
        assertEquals(501, picked?.streamId)
        assertEquals(listOf("h"), OtherSettingsStore.getSearchHistory(context))
    }

    @Test
    fun emptyQueryShowsTheHistoryMostRecentFirstWithoutDuplicates() {
        // The order is metro, harbor, Metro. The later Metro replaces metro regardless of case and
        // moves to the front, which leaves Metro followed by harbor.
        listOf("metro", "harbor", "Metro").forEach { OtherSettingsStore.recordSearch(context, it) }
        assertEquals(listOf("Metro", "harbor"), OtherSettingsStore.getSearchHistory(context))
        showSearch(OtherSettingsStore.getSearchHistory(context))
        await("RECENT SEARCHES")
        // A smaller top is higher on screen, so the most recent entry is drawn above the older
        // one.
        assertTrue(top("Metro") < top("harbor"))
        assertTrue(absent("Metro News") && absent("Harbor Run"))
        // A history entry runs its query again.
        rule.onAllNodes(hasText("harbor")).onFirst().performClick()
        await("Harbor Run")
        assertTrue(absent("RECENT SEARCHES"))
    }
}
