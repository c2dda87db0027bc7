/*
 * Checks episode stills from the TV-maze artwork fallback. They come either from a lookup by IMDb
 * id or from a title search narrowed by year, and come out as a map keyed by
 * episodeArtworkKey(season, episode). FixedHostStandIn is started before every test and answers
 * these requests.
 */
package com.brariren.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMazeEpisodeArtworkFallbackTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun standIn() = FixedHostStandIn.ensureStarted()

    @Test
    fun stillsComeFromIdLookupOrTitleSearchAndUnknownShowsGetNone() = runBlocking {
        // The id is given in upper case with a trailing space and still resolves to show 101.
        val byImdb = TvMazeEpisodeArtworkFallback.load(context, "Lighthouse Keepers", "2020", imdbId = "TT7000101 ")
        assertTrue(byImdb.getValue(episodeArtworkKey(2, 1)).endsWith("/101/2-1.jpg"))
        // Episodes without a still are absent from the map.
        assertEquals(null, byImdb[episodeArtworkKey(1, 3)])
        // A provider prefix and tags are cleaned off before the search; the year picks the right show.
        val bySearch = TvMazeEpisodeArtworkFallback.load(context, "EN - The Quiet Valley (2021) [FHD]", "2021")
        assertTrue(bySearch.getValue(episodeArtworkKey(1, 1)).endsWith("/102/1-1.jpg"))
        // A title with no match gives an empty map, not an error.
        assertTrue(TvMazeEpisodeArtworkFallback.load(context, "Nothing Like It", "1999").isEmpty())
    }
}
