/*
 * Moves focus to the following category; with four entries, indexes 0 to 2 request index + 1,
 * while index 3 or a missing id does nothing.
 */
package com.brariren.player

private class MovieFocusNextCategoryAction(
    private val categories: List<MovieBrowseCategory>,
    private val requestCategoryFocusAt: (Int) -> Unit,
    private val category: MovieBrowseCategory
) : () -> Unit {
    override fun invoke() {
        val index = categories.indexOfFirst { it.id == category.id }
        if (index >= 0 && index < categories.lastIndex) {
            requestCategoryFocusAt(index + 1)
        }
    }
}
