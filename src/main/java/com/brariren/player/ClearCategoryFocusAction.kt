/*
 * Clears the shared focused id when a category loses focus.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class ClearCategoryFocusAction(
    private val category: TvBrowseCategory,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only a matching id is cleared, so focus already set by another category is kept.
        if (focusedCategoryIdState.value == category.id) {
            focusedCategoryIdState.value = null
        }
    }
}
