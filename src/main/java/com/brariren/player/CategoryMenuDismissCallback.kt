/*
 * Wraps a smaller no-argument callback. It captures a CategoryActionTarget, a NavigationOwner and
 * 13 MutableState holders, with no CoroutineScope or Context. Invoking it passes all 15 to a
 * dismissCategoryMenu, in the order they were declared.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class CategoryMenuDismissCallback(
  val target: CategoryActionTarget,
  val categoryActionTarget: MutableState<*>,
  val owner: NavigationOwner,
  val navigationOwners: MutableState<*>,
  val selectedGroupFocusRequestId: MutableState<*>,
  val liveCategoryHasFocus: MutableState<*>,
  val movieBrowseFocusTarget: MutableState<*>,
  val tvShowBrowseFocusTarget: MutableState<*>,
  val rootFocusRequestId: MutableState<*>,
  val liveGuideHasFocus: MutableState<*>,
  val liveProgramHasFocus: MutableState<*>,
  val movieRestorePosterOnRequest: MutableState<*>,
  val tvShowRestorePosterOnRequest: MutableState<*>,
  val rootRailHasFocus: MutableState<*>,
  val contentRailHidden: MutableState<*>
) : Function0<Unit> {
  /**
   * Every call forwards the same holder references, so the callee works on their current contents.
   * The target and the owner are passed through unchanged.
   */
  override fun invoke(): Unit =
    dismissCategoryMenu(
    target, categoryActionTarget, owner, navigationOwners, selectedGroupFocusRequestId, liveCategoryHasFocus, movieBrowseFocusTarget, tvShowBrowseFocusTarget, rootFocusRequestId, liveGuideHasFocus, liveProgramHasFocus, movieRestorePosterOnRequest,
    tvShowRestorePosterOnRequest, rootRailHasFocus, contentRailHidden)

  companion object {
    // This static factory mirrors the constructor argument for argument.
    @JvmStatic
    fun create(
      target: CategoryActionTarget,
      categoryActionTarget: MutableState<*>,
      owner: NavigationOwner,
      navigationOwners: MutableState<*>,
      selectedGroupFocusRequestId: MutableState<*>,
      liveCategoryHasFocus: MutableState<*>,
      movieBrowseFocusTarget: MutableState<*>,
      tvShowBrowseFocusTarget: MutableState<*>,
      rootFocusRequestId: MutableState<*>,
      liveGuideHasFocus: MutableState<*>,
      liveProgramHasFocus: MutableState<*>,
      movieRestorePosterOnRequest: MutableState<*>,
      tvShowRestorePosterOnRequest: MutableState<*>,
      rootRailHasFocus: MutableState<*>,
      contentRailHidden: MutableState<*>,
    ): CategoryMenuDismissCallback = CategoryMenuDismissCallback(target,
        categoryActionTarget, owner, navigationOwners, selectedGroupFocusRequestId, liveCategoryHasFocus, movieBrowseFocusTarget, tvShowBrowseFocusTarget, rootFocusRequestId, liveGuideHasFocus, liveProgramHasFocus, movieRestorePosterOnRequest,
        tvShowRestorePosterOnRequest, rootRailHasFocus, contentRailHidden)
  }
}
