/*
 * Activates a category on selection unless it is restricted and not the one currently unlocked, in
 * which case the press is dropped with no callback.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

private class MovieActivateCategoryAction(
    private val isCategoryRestricted: (MovieBrowseCategory) -> Boolean,
    private val category: MovieBrowseCategory,
    private val unlockedRestrictedCategoryId: String?,
    private val onCategoryActivated: (MovieBrowseCategory) -> Unit,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A restricted category counts as open only when its id equals the single unlocked id.
        val isLocked = isCategoryRestricted(category) && unlockedRestrictedCategoryId != category.id
        if (!isLocked) {
            focusedCategoryIdState.value = null
            onCategoryActivated(category)
        }
    }
}
