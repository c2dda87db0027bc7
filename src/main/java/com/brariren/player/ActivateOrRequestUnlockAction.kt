/*
 * Handles selecting a category: a restricted category other than the currently unlocked one
 * triggers an unlock request, and any other is activated after the shared focused id is cleared.
 * Unlike MovieActivateCategoryAction, a locked press is never dropped.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

private class ActivateOrRequestUnlockAction(
    private val isCategoryRestricted: (MovieBrowseCategory) -> Boolean,
    private val category: MovieBrowseCategory,
    private val unlockedRestrictedCategoryId: String?,
    private val onRestrictedCategoryUnlockRequested: (MovieBrowseCategory) -> Unit,
    private val onCategoryActivated: (MovieBrowseCategory) -> Unit,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val isLocked = isCategoryRestricted(category) && unlockedRestrictedCategoryId != category.id
        if (isLocked) {
            onRestrictedCategoryUnlockRequested(category)
        } else {
            focusedCategoryIdState.value = null
            onCategoryActivated(category)
        }
    }
}
