/*
 * Moves focus to the category just before this one; the first entry, or one not found (index -1),
 * requests nothing.
 */
package com.brariren.player

private class MovieFocusPreviousCategoryAction(
    private val categories: List<MovieBrowseCategory>,
    private val requestCategoryFocusAt: (Int) -> Unit,
    private val category: MovieBrowseCategory
) : () -> Unit {
    override fun invoke() {
        val index = categories.indexOfFirst { it.id == category.id }
        if (index > 0) {
            requestCategoryFocusAt(index - 1)
        }
    }
}
