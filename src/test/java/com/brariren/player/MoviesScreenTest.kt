package com.brariren.player

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ProviderStub
import androidx.test.core.app.ApplicationProvider
import com.brariren.player.agent.AgentRestrictionPinStore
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
import org.robolectric.android.controller.ActivityController

/** The movie browse screen on the real stores and the provider stand-in, driven with the D-pad. */
@RunWith(RobolectricTestRunner::class)
class MoviesScreenTest {
    /**
     * An empty compose rule starts no activity of its own: show supplies one through Robolectric,
     * and the rule only queries and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = ProviderStub(0, Paths.get("stubs/provider-data"))
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until show runs; the safe calls in stop let a test that fails before show still
     * tear down.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun stop() {
        // The activity goes through pause, stop and destroy in lifecycle order, and the looper is
        // idled before the stub is closed so queued main-thread work has run first.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        stub.close()
    }

    private fun show(
        categoryId: String? = null, hidden: List<String> = emptyList(), restricted: List<String> = emptyList(),
        embeddedFocusMovieId: Int? = null
    ) {
        // A TV: no touchscreen, so focus follows the D-pad.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        // getOrThrow fails the test right here if the stub does not answer the login, and only the
        // resulting session is kept for the movie request.
        val session = runBlocking { XtreamApi.authenticate("http://127.0.0.1:${stub.port()}", "demo", "secret").getOrThrow() }.session
        val movies = runBlocking { XtreamApi.getMovies(session).getOrThrow() }
        // setup() takes the activity through create, start and resume, so the content set next is
        // composed on a running activity.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
            it.get().setContent {
                // A non-null embeddedFocusMovieId switches on the embedded-pane options together:
                // the poster context label, the poster view and focus request id 1. Otherwise the
                // request id is 0 and both flags are false.
                MoviesScreen(
                    session, catalogMovies = movies, isCatalogReady = true, movieCategoryId = categoryId,
                    hiddenCategoryNames = hidden, restrictedCategoryNames = restricted,
                    initialFocusMovieId = embeddedFocusMovieId, showPosterContextLabel = embeddedFocusMovieId != null,
                    posterViewActive = embeddedFocusMovieId != null, focusRequestId = if (embeddedFocusMovieId != null) 1 else 0
                )
            }
        }
    }

    /**
     * Polls for up to 10 seconds until some node's text contains the string; waitUntil throws on
     * timeout, which fails the test.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks once without waiting, so a caller that expects text to disappear has to wrap it in
     * waitUntil itself.
     */
    private fun absent(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    /**
     * Sends a complete press, down then up, then waits for idle so focus moves and recomposition
     * have settled before the caller asserts.
     */
    private fun press(keyCode: Int) {
        rule.runOnUiThread {
            controller!!.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            controller!!.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        rule.waitForIdle()
    }

    @Test
    fun listsLocalCategoriesFirstAndTheHeroFollowsTheFocusedPoster() {
        show()
        await("Comedy Movies")
        // For each name, the leftmost node with that exact text is taken when the text occurs more
        // than once, and its top edge is kept. The list must already be ascending, which means the
        // rows stand top to bottom in this order.
        val tops = listOf("Continue Watching", "My List", "All Movies", "Action Movies", "Comedy Movies")
            .map { name -> rule.onAllNodes(hasText(name)).fetchSemanticsNodes().minBy { it.boundsInRoot.left }.boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // All Movies is selected: its posters show, and the hero shows the first movie's info.
        await("The Borrowed Tuba")
        await("A dock worker races the tide")
        await("Rating 7.2")
        // Right from the category enters the posters; Right again moves to the second poster.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        await("Two brothers defend the family farm")
    }

    @Test
    fun hiddenCategoryIsGoneAndRestrictedOneShowsNoPostersUntilTheRightPin() {
        // Saving 1234 first gives the PIN dialog below a value to compare the typed entry against.
        AgentRestrictionPinStore.save(context, "1234")
        show(hidden = listOf("Action Movies"), restricted = listOf("Comedy Movies"))
        await("Comedy Movies")
        assertTrue(absent("Action Movies"))
        await("Harbor Run")
        // Down from All Movies lands on the restricted category: the content is blanked.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Harbor Run is listed under All Movies, so its disappearance shows that focus moved onto
        // Comedy Movies and the posters were withheld.
        rule.waitUntil(5_000) { absent("Harbor Run") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("Enter PIN to unlock Comedy Movies")
        // 0000 differs from the saved 1234, so an error appears and the posters stay hidden. The
        // later performTextReplacement swaps the field's content instead of appending to 0000.
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        rule.onNodeWithText("OK").performClick()
        await("Incorrect PIN")
        assertTrue(absent("The Borrowed Tuba"))
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("OK").performClick()
        await("The Borrowed Tuba")
    }

    @Test
    fun movieWithSavedProgressIsUnderContinueWatchingWithItsPercentage() {
        runBlocking {
            // 45 of 100 minutes, both in milliseconds, is the 45% the test waits for.
            PlaylistSettings.saveMovieProgress(context, 502, 45 * 60_000L, 100 * 60_000L)
            PlaylistSettings.recordRecentMovieId(context, 502)
        }
        // Opens directly on the recent-movies category, where only the recorded movie 502 should
        // appear, so Harbor Run (501) is absent.
        show(categoryId = "__brariren_recent_movies__")
        await("Iron Orchard")
        await("45%")
        assertTrue(absent("Harbor Run"))
    }

    @Test
    fun embeddedMyListPaneShowsOnlySavedMoviesAndRestoresFocusToTheGivenOne() {
        // Builds minimal XtreamMovie values with only the id and name filled in, and marks each as
        // saved before the screen is shown.
        listOf(501 to "Harbor Run", 502 to "Iron Orchard").forEach { (id, name) ->
            MovieMyListStore.setSaved(context, XtreamMovie(id, name, "10", "", "", "", "mp4", ""), true)
        }
        show(embeddedFocusMovieId = 502)
        await("Two brothers defend the family farm")
        // Both the Continue Watching row and the unsaved The Borrowed Tuba must be missing from
        // the embedded pane.
        assertTrue(absent("Continue Watching") && absent("The Borrowed Tuba"))
        // Focus was restored to 502, the first saved; Right moves it to 501 and the hero follows.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        await("A dock worker races the tide")
    }
}
