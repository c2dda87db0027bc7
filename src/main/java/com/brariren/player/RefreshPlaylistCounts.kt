/*
 * Recomputes the live, movie and TV show totals for one playlist and saves them with the account
 * expiration date. It then reloads all playlist-derived Compose state from storage. The live count
 * comes from the already fetched channelsResult, while the movie and series lists are fetched here
 * with the login session, one after the other. The reload must follow the save so that the state
 * holders read the updated counts.
 */
package com.brariren.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun refreshPlaylistCounts(
    login: XtreamLogin,
    context: Context,
    playlistId: String,
    channelsResult: Result<List<*>>,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    activePlaylistId: MutableState<String>,
    storedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>
) {
    // A failed movie or series lookup counts as zero
    val moviesCount = XtreamApi.getMovies(login.session)
        .getOrNull()
        ?.size
        ?: 0
    // The series fetch starts only after the movie fetch finishes, and a failure also counts as
    // zero. For example, a failed getSeries with 120 movies saves movieCount 120 and tvShowCount
    // 0.
    val tvShowsCount = XtreamApi.getSeries(login.session)
        .getOrNull()
        ?.size
        ?: 0

    // channelsResult.getOrThrow() throws when the channel result is a failure. In that case no
    // counts are saved, the reload is skipped, and the exception propagates to the caller.
    PlaylistSettings.updatePlaylistContentCounts(
        context = context,
        playlistId = playlistId,
        channelCount = channelsResult.getOrThrow().size,
        movieCount = moviesCount,
        tvShowCount = tvShowsCount,
        expirationDate = login.account.expirationDate
    )
    reloadStoredPlaylistState(
        context = context,
        storedPlaylists = storedPlaylists,
        activePlaylistId = activePlaylistId,
        storedLiveCategoriesByPlaylist = storedLiveCategoriesByPlaylist,
        hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist = restrictedLiveCategoriesByPlaylist,
        storedMovieCategoriesByPlaylist = storedMovieCategoriesByPlaylist,
        hiddenMovieCategoriesByPlaylist = hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist = restrictedMovieCategoriesByPlaylist,
        storedTvShowCategoriesByPlaylist = storedTvShowCategoriesByPlaylist,
        hiddenTvShowCategoriesByPlaylist = hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist = restrictedTvShowCategoriesByPlaylist,
        hiddenLiveChannels = hiddenLiveChannels
    )
}
