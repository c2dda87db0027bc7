/*
 * Builds the same kind of no-argument callback as its neighbours, but over a different set of 36
 * captured values: a CategoryActionTarget, a CoroutineScope, a Context, one NavigationOwner and 32
 * MutableState holders, with no list or map. A call forwards every stored value, in declaration
 * order, to restrictCategory. The object keeps no categoryActionTarget of its own beyond these
 * references. Its behaviour therefore depends entirely on the shared holders and on what that
 * function does with them.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The NavigationOwner sits between navigationOwners and rootRailHasFocus. Any new parameter must be added at the
 * same position in the constructor, in create and in the forwarded call. If it is not, values of
 * the same type shift silently, and the compiler cannot catch it.
 */
class RestrictCategoryCallback(
  val target: CategoryActionTarget,
  val scope: CoroutineScope,
  val context: Context,
  val categoryActionTarget: MutableState<*>,
  val activePlaylistId: MutableState<*>,
  val restrictedLiveCategoriesByPlaylist: MutableState<*>,
  val restrictedMovieCategoriesByPlaylist: MutableState<*>,
  val restrictedTvShowCategoriesByPlaylist: MutableState<*>,
  val selectedGroupFocusRequestId: MutableState<*>,
  val rootFocusRequestId: MutableState<*>,
  val liveCategoryHasFocus: MutableState<*>,
  val liveGuideHasFocus: MutableState<*>,
  val liveProgramHasFocus: MutableState<*>,
  val liveRestrictedCategoryLockedFocus: MutableState<*>,
  val movieBrowseFocusTarget: MutableState<*>,
  val tvShowBrowseFocusTarget: MutableState<*>,
  val movieRestorePosterOnRequest: MutableState<*>,
  val tvShowRestorePosterOnRequest: MutableState<*>,
  val navigationOwners: MutableState<*>,
  val owner: NavigationOwner,
  val rootRailHasFocus: MutableState<*>,
  val contentRailHidden: MutableState<*>,
  val selectedSection: MutableState<*>,
  val selectedGroup: MutableState<*>,
  val channelGroups: MutableState<*>,
  val channels: MutableState<*>,
  val allChannels: MutableState<*>,
  val selectedMovieCategoryId: MutableState<*>,
  val selectedMovieFocusId: MutableState<*>,
  val selectedTvShowCategoryId: MutableState<*>,
  val selectedTvShowFocusSeriesId: MutableState<*>,
  val hiddenLiveCategoriesByPlaylist: MutableState<*>,
  val hiddenMovieCategoriesByPlaylist: MutableState<*>,
  val hiddenTvShowCategoriesByPlaylist: MutableState<*>,
  val recentLiveChannelKeys: MutableState<*>,
  val favouriteLiveChannelKeys: MutableState<*>
) : Function0<Unit> {
  /**
   * Each call reuses the stored references, so writes made to any holder between two calls are
   * visible to the next one. The return value is always Unit.
   */
  override fun invoke(): Unit =
    restrictCategory(
    target, scope, context, categoryActionTarget, activePlaylistId,
    restrictedLiveCategoriesByPlaylist, restrictedMovieCategoriesByPlaylist,
    restrictedTvShowCategoriesByPlaylist, selectedGroupFocusRequestId, rootFocusRequestId,
    liveCategoryHasFocus, liveGuideHasFocus, liveProgramHasFocus, liveRestrictedCategoryLockedFocus,
    movieBrowseFocusTarget, tvShowBrowseFocusTarget, movieRestorePosterOnRequest,
    tvShowRestorePosterOnRequest, navigationOwners, owner, rootRailHasFocus, contentRailHidden,
    selectedSection, selectedGroup, channelGroups, channels, allChannels, selectedMovieCategoryId,
    selectedMovieFocusId, selectedTvShowCategoryId, selectedTvShowFocusSeriesId,
    hiddenLiveCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
    hiddenTvShowCategoriesByPlaylist, recentLiveChannelKeys, favouriteLiveChannelKeys)

  companion object {
    // This is a static factory for Java callers that only calls the constructor; it adds no checks
    // and does no copying.
    @JvmStatic
    fun create(
      target: CategoryActionTarget,
      scope: CoroutineScope,
      context: Context,
      categoryActionTarget: MutableState<*>,
      activePlaylistId: MutableState<*>,
      restrictedLiveCategoriesByPlaylist: MutableState<*>,
      restrictedMovieCategoriesByPlaylist: MutableState<*>,
      restrictedTvShowCategoriesByPlaylist: MutableState<*>,
      selectedGroupFocusRequestId: MutableState<*>,
      rootFocusRequestId: MutableState<*>,
      liveCategoryHasFocus: MutableState<*>,
      liveGuideHasFocus: MutableState<*>,
      liveProgramHasFocus: MutableState<*>,
      liveRestrictedCategoryLockedFocus: MutableState<*>,
      movieBrowseFocusTarget: MutableState<*>,
      tvShowBrowseFocusTarget: MutableState<*>,
      movieRestorePosterOnRequest: MutableState<*>,
      tvShowRestorePosterOnRequest: MutableState<*>,
      navigationOwners: MutableState<*>,
      owner: NavigationOwner,
      rootRailHasFocus: MutableState<*>,
      contentRailHidden: MutableState<*>,
      selectedSection: MutableState<*>,
      selectedGroup: MutableState<*>,
      channelGroups: MutableState<*>,
      channels: MutableState<*>,
      allChannels: MutableState<*>,
      selectedMovieCategoryId: MutableState<*>,
      selectedMovieFocusId: MutableState<*>,
      selectedTvShowCategoryId: MutableState<*>,
      selectedTvShowFocusSeriesId: MutableState<*>,
      hiddenLiveCategoriesByPlaylist: MutableState<*>,
      hiddenMovieCategoriesByPlaylist: MutableState<*>,
      hiddenTvShowCategoriesByPlaylist: MutableState<*>,
      recentLiveChannelKeys: MutableState<*>,
      favouriteLiveChannelKeys: MutableState<*>,
    ): RestrictCategoryCallback = RestrictCategoryCallback(target,
        scope, context, categoryActionTarget, activePlaylistId, restrictedLiveCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist,
        selectedGroupFocusRequestId, rootFocusRequestId, liveCategoryHasFocus, liveGuideHasFocus,
        liveProgramHasFocus, liveRestrictedCategoryLockedFocus, movieBrowseFocusTarget,
        tvShowBrowseFocusTarget, movieRestorePosterOnRequest, tvShowRestorePosterOnRequest,
        navigationOwners, owner, rootRailHasFocus, contentRailHidden, selectedSection,
        selectedGroup, channelGroups, channels, allChannels, selectedMovieCategoryId,
        selectedMovieFocusId, selectedTvShowCategoryId, selectedTvShowFocusSeriesId,
        hiddenLiveCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        hiddenTvShowCategoriesByPlaylist, recentLiveChannelKeys, favouriteLiveChannelKeys)
  }
}
