/*
 * Binds four MutableState holders and a NavigationOwner into a four-argument function. Each call
 * casts its arguments to String, String, Boolean and String, then passes the five captured values
 * followed by those four to BrariRenAppCallbacks.onTvShowCategoryLongPress.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryLongPress, run by BrariRenAppCallbacks.onTvShowCategoryLongPress.
class TvShowCategoryLongPressCallback : Function4<Any?, Any?, Any?, Any?, Any?> {
    @JvmField val categoryActionTarget: MutableState<*>
    @JvmField val tvShowBrowseFocusTarget: MutableState<*>
    @JvmField val navigationOwners: MutableState<*>
    /**
     * The NavigationOwner sits fourth among the captured values, between the MutableState holders,
     * and keeps that slot in the forwarded call.
     */
    @JvmField val owner: NavigationOwner
    @JvmField val rootRailHasFocus: MutableState<*>

    constructor(categoryActionTarget: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, navigationOwners: MutableState<*>, owner: NavigationOwner, rootRailHasFocus: MutableState<*>) {
        this.categoryActionTarget = categoryActionTarget
        this.tvShowBrowseFocusTarget = tvShowBrowseFocusTarget
        this.navigationOwners = navigationOwners
        this.owner = owner
        this.rootRailHasFocus = rootRailHasFocus
    }

    override fun invoke(categoryId: Any?, categoryName: Any?, fromRemote: Any?, nextFocusCategoryId: Any?): Any? {
        // Each cast throws on a wrong or null argument, so the third argument must be a non-null
        // Boolean and the other three non-null Strings, in exactly that order.
        return BrariRenAppCallbacks.onTvShowCategoryLongPress(this.categoryActionTarget, this.tvShowBrowseFocusTarget, this.navigationOwners, this.owner, this.rootRailHasFocus, categoryId as String, categoryName as String, fromRemote as Boolean, nextFocusCategoryId as String)
    }

    companion object {
        @JvmStatic
        fun create(categoryActionTarget: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, navigationOwners: MutableState<*>, owner: NavigationOwner, rootRailHasFocus: MutableState<*>): TvShowCategoryLongPressCallback {
            return TvShowCategoryLongPressCallback(categoryActionTarget, tvShowBrowseFocusTarget, navigationOwners, owner, rootRailHasFocus)
        }
    }
}
