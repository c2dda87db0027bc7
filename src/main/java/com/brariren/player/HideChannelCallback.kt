/*
 * Wraps a no-argument callback built around a Channel. It also captures a CoroutineScope, a
 * Context, a NavigationOwner and 17 MutableState holders. Calling the object forwards all 21
 * values, in declaration order, to hideLiveChannel. Only references are held, so liveChannelMenuTarget
 * changes made elsewhere through these holders reach the callee.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The Context sits seventh, after channels, and the owner sits eleventh, after navigationOwners. Those
 * positions must match in the constructor, in create and in invoke, because the surrounding
 * MutableState arguments are interchangeable by type.
 */
class HideChannelCallback(
  val channel: Channel,
  val scope: CoroutineScope,
  val liveChannelMenuTarget: MutableState<*>,
  val hiddenLiveChannelKeys: MutableState<*>,
  val allChannels: MutableState<*>,
  val channels: MutableState<*>,
  val context: Context,
  val activePlaylistId: MutableState<*>,
  val hiddenLiveChannels: MutableState<*>,
  val navigationOwners: MutableState<*>,
  val owner: NavigationOwner,
  val liveChannelFocusRestoreKey: MutableState<*>,
  val lastLiveContentChannelKey: MutableState<*>,
  val lastLiveContentFocusTarget: MutableState<*>,
  val liveCategoryHasFocus: MutableState<*>,
  val liveGuideHasFocus: MutableState<*>,
  val liveProgramHasFocus: MutableState<*>,
  val liveRestoreIntoProgram: MutableState<*>,
  val liveChannelFocusRestoreRequestId: MutableState<*>,
  val liveChannelFocusRestorePending: MutableState<*>,
  val selectedGroupFocusRequestId: MutableState<*>
) : Function0<Unit> {
  /**
   * This returns Unit and does no work of its own. Repeated calls pass the same Channel and
   * holders each time.
   */
  override fun invoke(): Unit =
    hideLiveChannel(
    channel, scope, liveChannelMenuTarget, hiddenLiveChannelKeys, allChannels, channels, context,
    activePlaylistId, hiddenLiveChannels, navigationOwners, owner, liveChannelFocusRestoreKey,
    lastLiveContentChannelKey, lastLiveContentFocusTarget, liveCategoryHasFocus, liveGuideHasFocus,
    liveProgramHasFocus, liveRestoreIntoProgram, liveChannelFocusRestoreRequestId,
    liveChannelFocusRestorePending, selectedGroupFocusRequestId)

  companion object {
    // create is reachable as a static method from Java and returns a new instance holding exactly
    // the arguments given.
    @JvmStatic
    fun create(
      channel: Channel,
      scope: CoroutineScope,
      liveChannelMenuTarget: MutableState<*>,
      hiddenLiveChannelKeys: MutableState<*>,
      allChannels: MutableState<*>,
      channels: MutableState<*>,
      context: Context,
      activePlaylistId: MutableState<*>,
      hiddenLiveChannels: MutableState<*>,
      navigationOwners: MutableState<*>,
      owner: NavigationOwner,
      liveChannelFocusRestoreKey: MutableState<*>,
      lastLiveContentChannelKey: MutableState<*>,
      lastLiveContentFocusTarget: MutableState<*>,
      liveCategoryHasFocus: MutableState<*>,
      liveGuideHasFocus: MutableState<*>,
      liveProgramHasFocus: MutableState<*>,
      liveRestoreIntoProgram: MutableState<*>,
      liveChannelFocusRestoreRequestId: MutableState<*>,
      liveChannelFocusRestorePending: MutableState<*>,
      selectedGroupFocusRequestId: MutableState<*>,
    ): HideChannelCallback = HideChannelCallback(channel,
        scope, liveChannelMenuTarget, hiddenLiveChannelKeys, allChannels, channels, context,
        activePlaylistId, hiddenLiveChannels, navigationOwners, owner, liveChannelFocusRestoreKey,
        lastLiveContentChannelKey, lastLiveContentFocusTarget, liveCategoryHasFocus,
        liveGuideHasFocus, liveProgramHasFocus, liveRestoreIntoProgram,
        liveChannelFocusRestoreRequestId, liveChannelFocusRestorePending,
        selectedGroupFocusRequestId)
  }
}
