/*
 * Records a category's id in the shared focused-id state, then notifies the callback, so the state
 * is already current when the callback runs.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

private class FocusCategoryAction(
    private val category: MovieBrowseCategory,
    private val onCategoryFocused: (MovieBrowseCategory) -> Unit,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        focusedCategoryIdState.value = category.id
        onCategoryFocused(category)
    }
}
