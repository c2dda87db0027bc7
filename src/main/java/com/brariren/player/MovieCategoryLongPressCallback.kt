/*
 * Captures three MutableState holders, a NavigationOwner and a fourth holder, and exposes them as
 * a four-argument function object. Its invoke forwards the five stored values in field order,
 * followed by the four call arguments, to BrariRenAppCallbacks.onMovieCategoryLongPress and returns
 * its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MovieCategoryLongPressCallback(
    categoryActionTarget: MutableState<*>,
    movieBrowseFocusTarget: MutableState<*>,
    navigationOwners: MutableState<*>,
    owner: NavigationOwner,
    rootRailHasFocus: MutableState<*>
) : (Any?, Any?, Any?, Any?) -> Any? {
    @JvmField val categoryActionTarget: MutableState<*> = categoryActionTarget
    @JvmField val movieBrowseFocusTarget: MutableState<*> = movieBrowseFocusTarget
    @JvmField val navigationOwners: MutableState<*> = navigationOwners
    @JvmField val owner: NavigationOwner = owner
    @JvmField val rootRailHasFocus: MutableState<*> = rootRailHasFocus

    override fun invoke(categoryId: Any?, categoryName: Any?, fromRemote: Any?, nextFocusCategoryId: Any?): Any? {
        // The first, second and fourth arguments are cast to String?, so they accept null. The
        // third is cast to non-null Boolean, so a null or non-Boolean value there throws instead
        // of reaching the target.
        return BrariRenAppCallbacks.onMovieCategoryLongPress(categoryActionTarget, movieBrowseFocusTarget, navigationOwners, owner, rootRailHasFocus, categoryId as String?, categoryName as String?, fromRemote as Boolean, nextFocusCategoryId as String?)
    }

    companion object {
        @JvmStatic
        fun create(
            categoryActionTarget: MutableState<*>,
            movieBrowseFocusTarget: MutableState<*>,
            navigationOwners: MutableState<*>,
            owner: NavigationOwner,
            rootRailHasFocus: MutableState<*>
        ): MovieCategoryLongPressCallback {
            return MovieCategoryLongPressCallback(categoryActionTarget, movieBrowseFocusTarget, navigationOwners, owner, rootRailHasFocus)
        }
    }
}
