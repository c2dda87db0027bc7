/*
 * Stores the category's id as the focused one in shared state, then passes the category to the
 * focus callback.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class CategoryFocusedAction(
    private val category: TvBrowseCategory,
    private val onCategoryFocused: (TvBrowseCategory) -> Unit,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        focusedCategoryIdState.value = category.id
        onCategoryFocused(category)
    }
}
