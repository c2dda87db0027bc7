/*
 * Opens a category, or asks for it to be unlocked when it is restricted and its id differs from
 * the unlocked id.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class ActivateOrUnlockCategoryAction(
    private val isCategoryRestricted: (TvBrowseCategory) -> Boolean,
    private val category: TvBrowseCategory,
    private val unlockedRestrictedCategoryId: String?,
    private val onRestrictedCategoryUnlockRequested: (TvBrowseCategory) -> Unit,
    private val onCategoryActivated: (TvBrowseCategory) -> Unit,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only one unlocked id is compared, so at most one restricted category opens without a
        // code.
        val requiresCode = isCategoryRestricted(category) &&
            unlockedRestrictedCategoryId != category.id
        if (requiresCode) {
            onRestrictedCategoryUnlockRequested(category)
        } else {
            focusedCategoryIdState.value = null
            onCategoryActivated(category)
        }
    }
}
