/*
 * Wraps a block of captured values as a no-argument callback. A CategoryActionTarget, a
 * CoroutineScope, a Context, a NavigationOwner, a allLiveGuideGroups, two maps and 28 MutableState holders are
 * stored when the object is built. Calling the object hands all 35 of them, in a fixed order, to
 * hideCategory. Only references are kept, so each MutableState stays shared with the
 * code that built the object.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0<Unit> lets an instance go anywhere a no-argument action returning Unit is
 * expected. The parameter order here, in create and in the forwarded call must stay identical.
 * Most entries share the type MutableState<*>, so two swapped arguments would still compile but
 * would hand the wrong holders to the callee.
 */
class HideCategoryCallback(
  val target: CategoryActionTarget,
  val scope: CoroutineScope,
  val context: Context,
  val categoryActionTarget: MutableState<*>,
  val hiddenLiveCategoriesByPlaylist: MutableState<*>,
  val activePlaylistId: MutableState<*>,
  val allLiveGuideGroups: List<*>,
  val liveChannelsByGroupCache: Map<*, *>,
  val channelGroups: MutableState<*>,
  val allChannels: MutableState<*>,
  val selectedGroup: MutableState<*>,
  val liveChannelsByKeyCache: Map<*, *>,
  val recentLiveChannelKeys: MutableState<*>,
  val favouriteLiveChannelKeys: MutableState<*>,
  val channels: MutableState<*>,
  val hiddenMovieCategoriesByPlaylist: MutableState<*>,
  val owner: NavigationOwner,
  val selectedMovieCategoryId: MutableState<*>,
  val selectedMovieFocusId: MutableState<*>,
  val hiddenTvShowCategoriesByPlaylist: MutableState<*>,
  val selectedTvShowCategoryId: MutableState<*>,
  val selectedTvShowFocusSeriesId: MutableState<*>,
  val navigationOwners: MutableState<*>,
  val selectedGroupFocusRequestId: MutableState<*>,
  val rootFocusRequestId: MutableState<*>,
  val liveCategoryHasFocus: MutableState<*>,
  val liveGuideHasFocus: MutableState<*>,
  val liveProgramHasFocus: MutableState<*>,
  val movieBrowseFocusTarget: MutableState<*>,
  val tvShowBrowseFocusTarget: MutableState<*>,
  val movieRestorePosterOnRequest: MutableState<*>,
  val tvShowRestorePosterOnRequest: MutableState<*>,
  val rootRailHasFocus: MutableState<*>,
  val contentRailHidden: MutableState<*>,
  val selectedSection: MutableState<*>
) : Function0<Unit> {
  /**
   * The same holders are passed on every call, so the callee reads whatever values they contain at
   * that moment, not the values from construction time.
   */
  override fun invoke(): Unit =
    hideCategory(
    target, scope, context, categoryActionTarget, hiddenLiveCategoriesByPlaylist, activePlaylistId,
    allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, selectedGroup,
    liveChannelsByKeyCache, recentLiveChannelKeys, favouriteLiveChannelKeys, channels,
    hiddenMovieCategoriesByPlaylist, owner, selectedMovieCategoryId, selectedMovieFocusId,
    hiddenTvShowCategoriesByPlaylist, selectedTvShowCategoryId, selectedTvShowFocusSeriesId,
    navigationOwners, selectedGroupFocusRequestId, rootFocusRequestId, liveCategoryHasFocus,
    liveGuideHasFocus, liveProgramHasFocus, movieBrowseFocusTarget, tvShowBrowseFocusTarget,
    movieRestorePosterOnRequest, tvShowRestorePosterOnRequest, rootRailHasFocus, contentRailHidden,
    selectedSection)

  companion object {
    // @JvmStatic makes create a static method on the class itself; it passes its arguments to the
    // constructor unchanged.
    @JvmStatic
    fun create(
      target: CategoryActionTarget,
      scope: CoroutineScope,
      context: Context,
      categoryActionTarget: MutableState<*>,
      hiddenLiveCategoriesByPlaylist: MutableState<*>,
      activePlaylistId: MutableState<*>,
      allLiveGuideGroups: List<*>,
      liveChannelsByGroupCache: Map<*, *>,
      channelGroups: MutableState<*>,
      allChannels: MutableState<*>,
      selectedGroup: MutableState<*>,
      liveChannelsByKeyCache: Map<*, *>,
      recentLiveChannelKeys: MutableState<*>,
      favouriteLiveChannelKeys: MutableState<*>,
      channels: MutableState<*>,
      hiddenMovieCategoriesByPlaylist: MutableState<*>,
      owner: NavigationOwner,
      selectedMovieCategoryId: MutableState<*>,
      selectedMovieFocusId: MutableState<*>,
      hiddenTvShowCategoriesByPlaylist: MutableState<*>,
      selectedTvShowCategoryId: MutableState<*>,
      selectedTvShowFocusSeriesId: MutableState<*>,
      navigationOwners: MutableState<*>,
      selectedGroupFocusRequestId: MutableState<*>,
      rootFocusRequestId: MutableState<*>,
      liveCategoryHasFocus: MutableState<*>,
      liveGuideHasFocus: MutableState<*>,
      liveProgramHasFocus: MutableState<*>,
      movieBrowseFocusTarget: MutableState<*>,
      tvShowBrowseFocusTarget: MutableState<*>,
      movieRestorePosterOnRequest: MutableState<*>,
      tvShowRestorePosterOnRequest: MutableState<*>,
      rootRailHasFocus: MutableState<*>,
      contentRailHidden: MutableState<*>,
      selectedSection: MutableState<*>,
    ): HideCategoryCallback = HideCategoryCallback(target,
        scope, context, categoryActionTarget, hiddenLiveCategoriesByPlaylist, activePlaylistId,
        allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, selectedGroup,
        liveChannelsByKeyCache, recentLiveChannelKeys, favouriteLiveChannelKeys, channels,
        hiddenMovieCategoriesByPlaylist, owner, selectedMovieCategoryId, selectedMovieFocusId,
        hiddenTvShowCategoriesByPlaylist, selectedTvShowCategoryId, selectedTvShowFocusSeriesId,
        navigationOwners, selectedGroupFocusRequestId, rootFocusRequestId, liveCategoryHasFocus,
        liveGuideHasFocus, liveProgramHasFocus, movieBrowseFocusTarget, tvShowBrowseFocusTarget,
        movieRestorePosterOnRequest, tvShowRestorePosterOnRequest, rootRailHasFocus,
        contentRailHidden, selectedSection)
  }
}
