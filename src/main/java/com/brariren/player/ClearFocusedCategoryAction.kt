/*
 * Clears the shared focused id on focus loss only if it still holds this category's id, so a newer
 * focus set by another category survives.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

private class ClearFocusedCategoryAction(
    private val category: MovieBrowseCategory,
    private val focusedCategoryIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (focusedCategoryIdState.value == category.id) {
            focusedCategoryIdState.value = null
        }
    }
}
