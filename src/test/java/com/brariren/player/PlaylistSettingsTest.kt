/*
 * Checks PlaylistSettings, reached through the alias ps, against the real playlistDataStore under
 * Robolectric. clearStore empties the store before each test so nothing carries over, and each
 * test then calls suspend functions inside runBlocking and reads the results back through the
 * getters. The tests cover how deleting a playlist removes its per-playlist data, the order of
 * recents and favourites, progress thresholds and series resume pointers, clearing each history on
 * its own, and a round trip of every string preference through export and import.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val ps = PlaylistSettings

    @Before
    fun clearStore() = runBlocking<Unit> { context.playlistDataStore.edit { it.clear() } }

    @Test
    fun playlistsAreAddedActivatedAndDeletedWithTheirData() = runBlocking {
        // The URL carries surrounding spaces, yet the later call with the bare URL and the same
        // user updates this entry, so URLs are matched without those spaces.
        val xtream = ps.upsertXtreamPlaylist(context, "Home", " http://provider.test ", "user", "pw", "", false)
        // makeActive is false here and in the call above, so no playlist is active until the
        // update below.
        val m3u = ps.upsertM3uPlaylist(context, "List", "http://provider.test/list.m3u", makeActive = false)
        // Stored playlists keep the order they were added in.
        assertEquals(listOf(xtream.id, m3u.id), ps.getStoredPlaylists(context).map { it.id })
        // The same login again updates the entry in place and can make it active.
        val again = ps.upsertXtreamPlaylist(context, "Renamed", "http://provider.test", "user", "pw2", "", true)
        // The same URL and user give back the same id although the name and password differ, and
        // true makes this playlist active.
        assertEquals(xtream.id, again.id)
        assertEquals(listOf("Renamed", "List"), ps.getStoredPlaylists(context).map { it.name })
        assertEquals(xtream.id, ps.getActivePlaylistId(context))
        // A negative movieCount is stored as 0 and the expiration date is trimmed, giving 12, 0
        // and "2030".
        ps.updatePlaylistContentCounts(context, m3u.id, channelCount = 12, movieCount = -1, expirationDate = " 2030 ")
        val counted = ps.getStoredPlaylists(context).first { it.id == m3u.id }
        assertEquals(Triple(12, 0, "2030"), Triple(counted.channelCount, counted.movieCount, counted.expirationDate))

        ps.saveXtreamCredentials(context, "http://provider.test", "user", "pw2")
        ps.saveLiveCategoriesForPlaylist(context, xtream.id, listOf("News", "Kids"))
        ps.saveLiveCategoriesForPlaylist(context, m3u.id, listOf("Sport"))
        // setLiveCategoryEnabled returns the whole map of hidden categories, here only Kids for
        // the xtream playlist.
        assertEquals(mapOf(xtream.id to listOf("Kids")), ps.setLiveCategoryEnabled(context, xtream.id, "Kids", false))
        ps.setMovieCategoryEnabled(context, xtream.id, "Drama", false)
        ps.hideLiveChannelKey(context, "ch1")
        ps.saveHiddenLiveChannelDetails(context, xtream.id, "ch1", "One", "News")

        // Deleting returns true and clears what belongs to the xtream playlist: its categories,
        // hidden categories, hidden channels, the active id and the saved credentials. The m3u
        // Sport list survives, and a second delete of the same id returns false.
        assertTrue(ps.deleteStoredPlaylist(context, xtream.id))
        assertEquals(listOf(m3u.id), ps.getStoredPlaylists(context).map { it.id })
        assertEquals("", ps.getActivePlaylistId(context))
        assertEquals(mapOf(m3u.id to listOf("Sport")), ps.getStoredLiveCategoriesByPlaylist(context))
        assertEquals(emptyMap<String, List<String>>(), ps.getHiddenLiveCategoriesByPlaylist(context))
        assertEquals(emptyMap<String, List<String>>(), ps.getHiddenMovieCategoriesByPlaylist(context))
        assertEquals(emptyList<String>(), ps.getHiddenLiveChannelKeys(context))
        assertEquals(emptyList<StoredHiddenLiveChannel>(), ps.getHiddenLiveChannels(context))
        assertEquals(StoredXtreamCredentials(), ps.getXtreamCredentials(context))
        assertFalse(ps.deleteStoredPlaylist(context, xtream.id))
    }

    @Test
    fun liveChannelsHideUnhideFavouritesAndRecentsInOrder() = runBlocking {
        // Recording a again moves it to the front without duplicating it, so the newest-first
        // order is a, c, b, and a is also the last channel.
        listOf("a", "b", "c", "a").forEach { ps.recordRecentLiveChannelKey(context, it) }
        assertEquals(listOf("a", "c", "b"), ps.getRecentLiveChannelKeys(context))
        assertEquals("a", ps.getLastLiveChannelKey(context))

        // Hiding the last watched channel drops it from the recents and the last-channel key.
        assertEquals(listOf("a"), ps.hideLiveChannelKey(context, "a"))
        // Details are accepted with a null category.
        ps.saveHiddenLiveChannelDetails(context, "p1", "a", "Channel A", null)
        assertEquals(listOf("c", "b"), ps.getRecentLiveChannelKeys(context))
        assertEquals("", ps.getLastLiveChannelKey(context))
        assertEquals(listOf("Channel A"), ps.getHiddenLiveChannels(context).map { it.channelName })
        // Unhiding clears both the key and its stored details, as the next two assertions check.
        assertEquals(emptyList<String>(), ps.unhideLiveChannelKey(context, "a"))
        assertEquals(emptyList<String>(), ps.getHiddenLiveChannelKeys(context))
        assertEquals(emptyList<StoredHiddenLiveChannel>(), ps.getHiddenLiveChannels(context))

        // Adding x twice keeps one entry, and removing x returns the remaining y and z in
        // insertion order.
        listOf("x", "y", "x", "z").forEach { ps.addFavouriteLiveChannelKey(context, it) }
        assertEquals(listOf("y", "z"), ps.removeFavouriteLiveChannelKey(context, "x"))
        assertEquals(listOf("y", "z"), ps.getFavouriteLiveChannelKeys(context))
        // After a was hidden the recents are c and b, so removing c leaves only b.
        assertEquals(listOf("b"), ps.removeRecentLiveChannelKeys(context, setOf("c")))
    }

    @Test
    fun movieAndEpisodeProgressAreSavedReadAndCleared() = runBlocking {
        val movie = XtreamMovie(7, "Seven", "1", "", "", "", "mp4", "")
        // 10 of 100 seconds is too little to count and getForMovie returns null, while 60 of 100
        // gives a fraction of 0.6.
        ps.saveMovieProgress(context, 7, 10_000, 100_000)
        assertNull(PlaybackProgressStore.getForMovie(context, movie))
        ps.saveMovieProgress(context, 7, 60_000, 100_000)
        assertEquals(0.6f, PlaybackProgressStore.getForMovie(context, movie)!!.fraction, 0.001f)
        ps.clearMovieProgress(context, 7)
        assertNull(ps.getMovieProgress(context, 7))
        ps.recordRecentMovieId(context, 3)
        // markMovieCompleted returns the recent movie ids, with 7 ahead of 3, which was recorded
        // on its own.
        assertEquals(listOf(7, 3), ps.markMovieCompleted(context, 7))

        // Progress is keyed by series, season and episode: S2E1 is saved first, then S1E2.
        ps.saveEpisodeProgress(context, 5, 2, 1, 50_000, 90_000)
        ps.saveEpisodeProgress(context, 5, 1, 2, 40_000, 90_000)
        assertEquals(40_000L, ps.getEpisodeProgress(context, 5, 1, 2)!!.positionMs)
        // The last saved episode wins over the highest one.
        assertEquals(1 to 2, ps.getSeriesResumeProgress(context, 5)!!.let { it.seasonNumber to it.episodeNumber })
        ps.clearEpisodeProgress(context, 5, 1, 2)
        assertNull(ps.getEpisodeProgress(context, 5, 1, 2))
        // The last-episode pointers live in the series_last_episode string preference. Once S1E2
        // is cleared the pointer for series 5 is gone, and resume falls back to the remaining
        // S2E1.
        val pointers = ps.parseSeriesLastEpisode(ps.exportAllStringPreferences(context)["series_last_episode"].orEmpty())
        assertFalse(5 in pointers)
        assertEquals(2 to 1, ps.getSeriesResumeProgress(context, 5)!!.let { it.seasonNumber to it.episodeNumber })
        ps.clearSeriesProgress(context, 5)
        assertNull(ps.getSeriesResumeProgress(context, 5))
    }

    @Test
    fun clearingOneHistoryLeavesTheOthers() = runBlocking {
        // A local suspend helper writes the same mixed history twice, passing a total duration of
        // 0 for both progress entries.
        suspend fun fill() {
            ps.recordRecentLiveChannelKey(context, "live")
            ps.recordRecentMovieId(context, 1)
            ps.saveMovieProgress(context, 1, 60_000, 0)
            ps.recordRecentSeriesId(context, 2)
            ps.saveEpisodeProgress(context, 2, 1, 1, 60_000, 0)
        }
        fill()
        // Clearing live history leaves the movie and series recents untouched.
        ps.clearLiveTvHistory(context)
        assertEquals(emptyList<String>(), ps.getRecentLiveChannelKeys(context))
        assertEquals(listOf(1), ps.getRecentMovieIds(context))
        assertEquals(listOf(2), ps.getRecentSeriesIds(context))

        // Clearing movie history also drops movie progress, while the series recents survive.
        ps.clearMoviesHistory(context)
        assertEquals(emptyList<Int>(), ps.getRecentMovieIds(context))
        assertNull(ps.getMovieProgress(context, 1))
        assertEquals(listOf(2), ps.getRecentSeriesIds(context))

        // Refilled because live history was cleared earlier; clearing TV shows must then leave the
        // movie and live recents in place.
        fill()
        ps.clearTvShowsHistory(context)
        assertEquals(emptyList<Int>(), ps.getRecentSeriesIds(context))
        assertNull(ps.getSeriesResumeProgress(context, 2))
        assertEquals(listOf(1), ps.getRecentMovieIds(context))
        assertEquals(listOf("live"), ps.getRecentLiveChannelKeys(context))
    }

    @Test
    fun exportThenImportRestoresEveryStringPreference() = runBlocking {
        ps.saveXtreamCredentials(context, "http://provider.test", "user", "pw")
        ps.saveLiveCategoriesForPlaylist(context, "p1", listOf("News"))
        ps.recordRecentMovieId(context, 4)
        // A snapshot taken after three writes. The steps below change the credentials, the movie
        // history and the p1 categories, and importing the snapshot must bring back exactly the
        // exported map.
        val exported = ps.exportAllStringPreferences(context)
        ps.clearXtreamCredentials(context)
        ps.clearMoviesHistory(context)
        ps.saveLiveCategoriesForPlaylist(context, "p1", listOf("Sport"))
        ps.importAllStringPreferences(context, exported)
        assertEquals(exported, ps.exportAllStringPreferences(context))
        assertEquals("user", ps.getXtreamCredentials(context).username)
    }
}
