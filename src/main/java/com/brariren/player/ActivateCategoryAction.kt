/*
 * Opens a category unless it is restricted and its id is not the unlocked one, in which case
 * nothing happens.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class ActivateCategoryAction(
    private val isCategoryRestricted: (TvBrowseCategory) -> Boolean,
    private val category: TvBrowseCategory,
    private val unlockedRestrictedCategoryId: String?,
    private val onCategoryActivated: (TvBrowseCategory) -> Unit,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val requiresCode = isCategoryRestricted(category) &&
            unlockedRestrictedCategoryId != category.id
        if (requiresCode) return
        // The focused id is cleared before the activation callback runs.
        focusedCategoryIdState.value = null
        onCategoryActivated(category)
    }
}
