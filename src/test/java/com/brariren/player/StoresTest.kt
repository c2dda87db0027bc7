/*
 * Round-trips small preference stores through the Robolectric application context. It checks that
 * the parental PIN is kept as a hash that still verifies, that appearance settings default and
 * persist, and the recency lists for continue watching and saved series.
 */
package com.brariren.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun parentalPinIsStoredAsHashAndVerified() {
        // withPin stores a hash of the PIN, so the saved value differs from "1234" yet still
        // verifies it.
        val settings = ParentalControlStore.withPin(ParentalControlSettings(enabled = true), "1234")
        ParentalControlStore.save(context, settings)
        val stored = ParentalControlStore.get(context)
        assertTrue(ParentalControlStore.hasPin(stored))
        assertNotEquals("1234", stored.pinHash)
        assertTrue(ParentalControlStore.verifyPin(stored, "1234"))
        assertFalse(ParentalControlStore.verifyPin(stored, "4321"))
    }

    @Test
    fun appearanceSettingsRoundTripWithDefaults() {
        assertEquals(AppearanceSettings(), AppearanceSettingsStore.get(context))
        val changed = AppearanceSettings().copy(prefixesToRemove = "UK:", showChannelNumbers = true)
        AppearanceSettingsStore.save(context, changed)
        assertEquals(changed, AppearanceSettingsStore.get(context))
    }

    @Test
    fun continueWatchingKeepsFiveMostRecentWithoutRepeats() {
        fun movie(id: Int) = XtreamMovie(id, "M$id", "1", "", "", "", "mp4", "")
        (1..6).forEach { ContinueWatchingStore.recordMovie(context, movie(it)) }
        ContinueWatchingStore.recordMovie(context, movie(3))
        assertEquals(listOf(3, 6, 5, 4, 2), ContinueWatchingStore.getMovies(context).map { it.streamId })
    }

    @Test
    fun seriesSavedToMyListAreListedNewestFirst() {
        fun series(id: Int) = XtreamSeries(id, "S$id", "1", "", "", "")
        // Saving 1, 2, then 1 again keeps one entry per series and moves 1 to the front, giving
        // [1, 2].
        listOf(1, 2, 1).forEach { SeriesMyListStore.setSaved(context, series(it), true) }
        assertEquals(listOf(1, 2), SeriesMyListStore.getSeries(context).map { it.seriesId })
        SeriesMyListStore.setSaved(context, series(2), false)
        // Unsaving 2 leaves only 1 in the id set.
        assertEquals(setOf(1), SeriesMyListStore.getIds(context))
    }
}
